/*
 * Response message whose MessageBase payload is a CheckQrModel.
 */
package com.ss.app.smartshipapp.messages;

import com.ss.app.smartshipapp.objects.MessageBase;
import com.ss.app.smartshipapp.viewModels.CheckQrModel;

public class CheckQrResponse extends MessageBase<CheckQrModel> {
}
