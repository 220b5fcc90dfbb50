/*
 * Response message whose MessageBase payload is a NotiViewModel.
 */
package com.ss.app.smartshipapp.messages;

import com.ss.app.smartshipapp.objects.MessageBase;
import com.ss.app.smartshipapp.viewModels.NotiViewModel;

public class GetNotitificationResponse extends MessageBase<NotiViewModel> {
}
