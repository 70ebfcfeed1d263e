/*
 * Shows one driver's profile as a reusable view. Each constructor inflates a fixed layout into
 * this frame and caches its child views. setProfile then copies names, car details, photo and
 * rating from a ProfileUC.DriverProfileResult into those views. The cached fields are filled once
 * by init, so setProfile can be called again and again to refresh the same view.
 */
package pro.bratedor.gruzer.activities.profile;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.usecases.profile.ProfileUC;

public class DriverProfileView extends FrameLayout {

    private TextView textFirstName;
    private TextView textLastName;
    private TextView textCarModelName;
    private TextView textCarNumber;
    private TextView textCarColorName;
    private ImageView imagePhoto;
    private RatingBar ratingBar;

    public DriverProfileView(Context context) {
        super(context);
        init();
    }

    public DriverProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DriverProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors share this method, so the view works whether it is built in code or
     * inflated from XML. inflate attaches the layout to this frame, which is why findViewById can
     * find the children right after it.
     */
    private void init() {
        inflate(getContext(), R.layout.profile_drive_profile_view, this);

        textFirstName = (TextView) findViewById(R.id.text_first_name);
        textLastName = (TextView) findViewById(R.id.text_last_name);
        textCarModelName = (TextView) findViewById(R.id.text_car_model_name);
        textCarNumber = (TextView) findViewById(R.id.text_car_number);
        textCarColorName = (TextView) findViewById(R.id.text_car_color_name);
        imagePhoto = (ImageView) findViewById(R.id.image_photo);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
    }

    /**
     * Every field is overwritten on each call, so nothing from an earlier profile survives except
     * through these setters.
     */
    public void setProfile(ProfileUC.DriverProfileResult profile) {
        textFirstName.setText(profile.getDriverProfile().getFirstName());
        textLastName.setText(profile.getDriverProfile().getLastName());
        textCarModelName.setText(profile.getDriverProfile().getCarModelName());
        textCarNumber.setText(profile.getDriverProfile().getCarNumber());
        textCarColorName.setText(profile.getDriverProfile().getCarColorName());
        // A null photo path clears the image, so a photo from an earlier profile does not linger
        // when the view is reused.
        if (profile.getDriverPhotoPath() != null) {
            imagePhoto.setImageURI(Uri.fromFile(new File(profile.getDriverPhotoPath())));
        } else {
            imagePhoto.setImageURI(null);
        }
        // The rating is cast to float because setRating takes a float.
        ratingBar.setRating((float) profile.getDriverProfile().getRating());
    }
}
