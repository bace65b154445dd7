/*
 * Gives PictureFragment the ID upload address and id_image.jpg, a file kept apart from the profile
 * picture's.
 */
package org.beldefen.Features.profile;

/**
 * Page 6: takes and uploads a picture of the user's ID card.
 */
public class UploadIdFragment extends PictureFragment {

    public UploadIdFragment() {
        super("https://api.lakeview.example/clientmanagement/uploadidimage", "id_image.jpg",
                "Take a picture of your ID card and upload it.");
    }
}
