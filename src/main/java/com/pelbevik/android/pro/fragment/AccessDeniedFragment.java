/*
 * Displays an access-denied screen whose wording and visible buttons depend on an integer error
 * code passed in the fragment arguments, and relays button taps to the host activity. onAttach
 * stores the activity as the listener. onViewCreated reads the code, binds all three buttons to
 * this fragment's onClick, then lets updateView adjust text and visibility. onClick turns each
 * button id into exactly one listener callback.
 */
package com.pelbevik.android.pro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelbevik.android.common.BaseFragment;
import com.pelbevik.android.common.ITrackable;
import com.pelbevik.android.pro.R;

/**
 * Shows an access-denied message chosen by the "access_denied_error" argument and forwards back,
 * action and report-problem taps to the host activity.
 */
public class AccessDeniedFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Callbacks the host activity must provide, one per button on this screen.
     */
    public interface OnFragmentListener extends ITrackable {
        void onBackToStart();
        void onContactOwner();
        void onReportProblem();
    }

    /**
     * Set in onAttach and used by onClick without a null check, so taps rely on the fragment being
     * attached.
     */
    private OnFragmentListener mListener;
    /**
     * Error code from the arguments. Only 1, 4, 5 and 6 change the layout; any other value leaves
     * the inflated defaults untouched.
     */
    private int mErrorID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_access_denied, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() must be non-null here or this throws. A bundle without the key yields 0,
        // which matches no branch in updateView.
        mErrorID = getArguments().getInt("access_denied_error");

        Button button_back = (Button) getView().findViewById(R.id.button_back);

        button_back.setOnClickListener(this);

        Button button_action = (Button) getView().findViewById(R.id.button_action);

        button_action.setOnClickListener(this);

        Button button_report_problem = (Button) getView().findViewById(R.id.button_report_problem);

        button_report_problem.setOnClickListener(this);

        // Runs only after the listeners are attached. updateView changes text and visibility only
        // and never rebinds clicks.
        updateView();
    }

    /**
     * Looks the views up again rather than caching them. Each branch sets text_1 and hides what
     * does not apply. For example, code 5 hides text_2, the action and back buttons, leaving only
     * the message and the report-problem button.
     */
    private void updateView() {
        TextView text_1 = (TextView) getView().findViewById(R.id.text_1);
        TextView text_2 = (TextView) getView().findViewById(R.id.text_2);
        Button button_action = (Button) getView().findViewById(R.id.button_action);
        Button button_back = (Button) getView().findViewById(R.id.button_back);
        Button button_report_problem = (Button) getView().findViewById(R.id.button_report_problem);

        if(mErrorID == 1){
            text_1.setText(Html.fromHtml("You are unfortunately <u>not registered</u> to perform this action on this box."));
            button_action.setText("Contact the owner");

            // Code 1 keeps the back button and the action button relabelled to contact the owner,
            // and drops the second text and the report option.
            text_2.setVisibility(View.GONE);
            button_report_problem.setVisibility(View.GONE);
        }
        else if(mErrorID == 4){
            text_1.setText(Html.fromHtml("The number you have input does not correspond to a known or active box. Please try again."));
            text_2.setText(Html.fromHtml("If the error persists please report a problem."));

            // Code 4 keeps both texts, back and report-problem, since there is no owner to
            // contact.
            button_action.setVisibility(View.GONE);
        }
        else if(mErrorID == 5){
            text_1.setText(Html.fromHtml("We have unfortunately not recognized your device."));

            text_2.setVisibility(View.GONE);
            button_action.setVisibility(View.GONE);
            button_back.setVisibility(View.GONE);
        }
        else if(mErrorID == 6){
            text_1.setText(Html.fromHtml("You are unfortunately <u>not authorized</u> to perform this action on this box at this time. Your device is correctly registered however."));
            button_action.setText("Contact the owner");

            text_2.setVisibility(View.GONE);
            button_action.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (OnFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentListener");
        }
    }

    @Override
    public void onClick(View v) {
        // The ids are distinct, so a tap matches at most one of the checks below; any other view
        // id does nothing.
        int resourceId = v.getId();

        if(resourceId == R.id.button_back)
            mListener.onBackToStart();
        if(resourceId == R.id.button_action)
                mListener.onContactOwner();
        if(resourceId == R.id.button_report_problem)
                mListener.onReportProblem();
    }


}
