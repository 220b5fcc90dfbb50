/*
 * Response message whose MessageBase payload is a LinkFaceViewModel.
 */
package com.ss.app.smartshipapp.messages;

import com.ss.app.smartshipapp.objects.MessageBase;
import com.ss.app.smartshipapp.viewModels.LinkFaceViewModel;

public class LinkFaceResponse extends MessageBase<LinkFaceViewModel> {
}
