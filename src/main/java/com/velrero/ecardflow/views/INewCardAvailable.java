package com.velrero.ecardflow.views;

import com.velrero.ecardflow.dto.ShareInfo;

/**
 * This interface define the methods available to NewCardAvailable
 *
 */
public interface INewCardAvailable extends IPageView{

	/**
	 * Opens the share view for the given ShareInfo.ShareType.
	 */
	void showShareView(ShareInfo.ShareType shareType);
}
