/*
 * Shows a full-screen invite image, zoomed in, and a pulsing next button that opens
 * GiveMoneyActivity. onCreate inflates the layout and calls initViews. initViews hides the shared
 * navbar, zooms the image and wires the button, then starts two scale animations on that button,
 * one right after the other.
 */
package com.elnenia.charge.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.widget.Navbar;

public class InviteFriendActivity extends BaseActivity2{

    private Navbar navbar;
    private SubsamplingScaleImageView imageView;
    private ImageView nextButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        initViews();
    }


    private void initViews() {

        navbar = getNavbar();
        navbar.setVisibility(View.GONE);

        imageView = (SubsamplingScaleImageView) findViewById(R.id.iv2);
        // Sets the image to twice its base scale, centred on source point (0,0), which is the
        // top-left corner of the image.
        imageView.setScaleAndCenter(2.0f,new PointF(0.0f,0.0f));

        nextButton = (ImageView) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(GiveMoneyActivity.class);
            }
        });

        // Both animation sets start in the same call, one right after the other, and both drive
        // scaleX and scaleY of nextButton; neither set is kept in a field.
        startZoomIn();
        startZoomBack();

    }

    private void startZoomIn() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(nextButton,"scaleX",1.0f,2.0f);
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(nextButton,"scaleY",1.0f,2.0f);
        // A repeat count of 5000 with a one-second duration gives 5001 passes, so the 1x to 2x
        // growth runs for roughly 83 minutes.
        objectAnimator.setRepeatCount(5000);
        objectAnimator.setDuration(1000);
        objectAnimator1.setRepeatCount(5000);
        objectAnimator1.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator).with(objectAnimator1);
        animatorSet.start();
    }

    private void startZoomBack() {
        // Mirror of startZoomIn: the same two properties run from 2x back to 1x, with the same
        // 5000 repeats and one-second duration.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(nextButton,"scaleX",2.0f,1.0f);
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(nextButton,"scaleY",2.0f,1.0f);
        objectAnimator.setRepeatCount(5000);
        objectAnimator.setDuration(1000);
        objectAnimator1.setRepeatCount(5000);
        objectAnimator1.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator).with(objectAnimator1);
        animatorSet.start();
    }


}
