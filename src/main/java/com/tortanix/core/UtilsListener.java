/*
 * Callbacks through which Utils reports share, gallery, Messenger and consent-dialog outcomes to
 * its caller.
 */
package com.tortanix.core;

public interface UtilsListener {
    ///native share
    void onShareResult(String msg);

    ///photo saving
    void onSucceedInSavingToGallery(boolean is_image);
    /**
     * is_image is true for images and false for videos.
     */
    void onFailedToSaveToGallery(boolean is_image);
    void onSucceedInGrantingPermissionToGallery();
    void onFailedToGrantPermissionToGallery();

    ///fb messenger sharing
    void onSucceedInSharingFbm();
    void onCancelShareFbm();
    void onFailedToShareFbm(String error);

    ///gdpr
    void onGdprAgree();
    void onOpenGdprUrl();
    void onGdprCancel();
}
