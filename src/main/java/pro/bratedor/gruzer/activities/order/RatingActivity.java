/*
 * Screen where the user gives stars for an order to the person whose name and photo are shown,
 * then sends the rating. startActivity packs the order id, the names and a downscaled PNG avatar
 * into the Intent, and onCreate reads them back into views and attaches a background task
 * fragment. A Done click checks that some stars were chosen and runs the fragment, which calls the
 * rating use case off the main thread. Progress display and completion come back through the two
 * callbacks keyed by RATING_REQUEST_CODE, and completion closes the screen unless the error helper
 * reports handling an exception.
 */
package pro.bratedor.gruzer.activities.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.app.GApp;

import ru.ixtalia.uitools.alert.AlertHelper;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskResultFragment;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.TaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentResult;

public class RatingActivity extends ToolBarActivity implements ProgressTaskFragmentCallback<View, TaskFragmentResult<Void>> {

    public static final String ORDER_ID_EXTRA_KEY = "ORDER_ID_EXTRA_KEY";
    public static final String FIRST_NAME_EXTRA_KEY = "FIRST_NAME_EXTRA_KEY";
    public static final String LAST_NAME_EXTRA_KEY = "LAST_NAME_EXTRA_KEY";
    public static final String AVATAR_EXTRA_KEY = "AVATAR_EXTRA_KEY";
    /**
     * Links the task fragment to this activity's callbacks. Both callbacks throw for any other
     * code.
     */
    private static final int RATING_REQUEST_CODE = 1008;
    /**
     * Target length of the avatar's longer side, for example 120 px at density 2.
     */
    private static final float AVATAR_SIZE_DP = 60f;

    public static void startActivity(Context src, long orderId,
                                     String clientFirstName, String clientLastName,
                                     Bitmap clientAvatar) {
        Intent intent = new Intent(src, RatingActivity.class);
        intent.putExtra(ORDER_ID_EXTRA_KEY, orderId);
        intent.putExtra(FIRST_NAME_EXTRA_KEY, clientFirstName);
        intent.putExtra(LAST_NAME_EXTRA_KEY, clientLastName);
        final float scale = src.getResources().getDisplayMetrics().density;
        float avatarWidth = AVATAR_SIZE_DP * scale;
        if (clientAvatar != null) {
            // Scales so the longer side equals avatarWidth while keeping the aspect ratio. For
            // example, 400x200 at 120 px gives k = 0.3, so 120x60. Square images take the else
            // branch. Images smaller than the target are enlarged.
            if (clientAvatar.getWidth() > clientAvatar.getHeight()) {
                float k = avatarWidth / clientAvatar.getWidth();
                clientAvatar = Bitmap.createScaledBitmap(clientAvatar, (int) (clientAvatar.getWidth() * k), (int) (clientAvatar.getHeight() * k), false);
            } else {
                float k = avatarWidth / clientAvatar.getHeight();
                clientAvatar = Bitmap.createScaledBitmap(clientAvatar, (int) (clientAvatar.getWidth() * k), (int) (clientAvatar.getHeight() * k), false);
            }
            // PNG is lossless, and its quality argument is ignored. Sending bytes instead of a
            // large bitmap keeps the extra small, since Intent extras pass through a size-limited
            // transaction.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            clientAvatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            intent.putExtra(AVATAR_EXTRA_KEY, byteArray);
        }
        src.startActivity(intent);
    }

    private SendRatingTaskFragment sendRatingTaskFragment;
    private RatingBar ratingBar;
    private View buttonDone;
    private ProgressBarHelper<View> progressBarHelper;
    private long orderId;

    @Override
    protected int getLayoutId() {
        return R.layout.rating_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to 0 when the extra is missing. The id also appears in the toolbar title
        // below.
        orderId = getIntent().getLongExtra(ORDER_ID_EXTRA_KEY, 0);

        TextView textFirstName = (TextView) findViewById(R.id.text_first_name);
        textFirstName.setText(getIntent().getStringExtra(FIRST_NAME_EXTRA_KEY));
        TextView textLastName = (TextView) findViewById(R.id.text_last_name);
        textLastName.setText(getIntent().getStringExtra(LAST_NAME_EXTRA_KEY));

        setToolbarTitle(getString(R.string.rating_title, orderId));

        // The extra is present only when startActivity received a non-null avatar.
        if (getIntent().hasExtra(AVATAR_EXTRA_KEY)) {
            byte[] byteArray = getIntent().getByteArrayExtra(AVATAR_EXTRA_KEY);
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            ImageView imageViewAvatar = (ImageView) findViewById(R.id.image_photo);
            imageViewAvatar.setImageBitmap(bmp);
        }

        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        buttonDone = findViewById(R.id.button_done);
        progressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_frame), null, null);

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonDoneClick();
            }
        });

        // The fragment reports through getProgressBarHelper and taskFragmentCompleted using
        // RATING_REQUEST_CODE.
        sendRatingTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, SendRatingTaskFragment.class, RATING_REQUEST_CODE);
    }

    private void buttonDoneClick() {
        // getRating returns a float, and the cast truncates it, so 2.5 stars sends 2. Zero means
        // no stars were chosen.
        int rating = (int) ratingBar.getRating();
        if (rating == 0) {
            AlertHelper.alert(this, R.string.rating_no_rating_entered);
        } else {
            // The parameter order (order id as a boxed Long, rating as a boxed Integer) must match
            // the casts in doInBackgroundWithException.
            sendRatingTaskFragment.execute(orderId, rating);
        }
    }

    @Override
    public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
        if (requestCode == RATING_REQUEST_CODE) {
            return progressBarHelper;
        } else {
            throw new RuntimeException("WTF?");
        }
    }

    @Override
    public void taskFragmentCompleted(int requestCode, TaskFragmentResult<Void> result) {
        if (requestCode == RATING_REQUEST_CODE) {
            // The screen closes only when handleCommonException returns false for the result's
            // exception.
            if (!ErrorHelper.handleCommonException(this, result.getException())) {
                finish();
            }
        } else {
            throw new RuntimeException("WTF?");
        }
    }


    /**
     * Static nested so the framework can re-create the fragment without an enclosing activity
     * instance.
     */
    public static class SendRatingTaskFragment extends IndeterminateProgressTaskResultFragment<RatingActivity, Object, Void, Void> {
        @Override
        protected Void doInBackgroundWithException(TaskFragment<RatingActivity, Object, Void, TaskFragmentResult<Void>>.ICanPublishProgress iCanPublishProgress, Object... params) throws Exception {
            // Swapping or retyping the execute arguments would raise a ClassCastException here.
            GApp.cnt().getRatingUC().sendRating((Long) params[0], (Integer) params[1]);
            return null;
        }
    }

}
