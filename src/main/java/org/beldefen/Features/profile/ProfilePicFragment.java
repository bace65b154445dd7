/*
 * Gives PictureFragment the profile upload address and profile_pic.jpg, a file name separate from
 * the ID picture's so neither overwrites the other.
 */
package org.beldefen.Features.profile;

/**
 * Page 7: takes and uploads the user's profile picture.
 */
public class ProfilePicFragment extends PictureFragment {

    public ProfilePicFragment() {
        super("https://api.lakeview.example/clientmanagement/uploadprofilepic", "profile_pic.jpg",
                "Take a clear picture of your face and upload it as your profile picture.");
    }
}
