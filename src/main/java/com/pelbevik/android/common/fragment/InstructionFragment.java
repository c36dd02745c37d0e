/*
 * Shows an optional subtitle in one text view and pads its container, using values taken from the
 * host activity on attach that the setters can replace later. Each setter and onViewCreated go
 * through updateView, which does nothing until the view exists, so values set earlier are applied
 * once the view is created. Padding is applied only while a non-empty subtitle is shown; otherwise
 * the text view is gone and all four sides are zero.
 */
package com.pelbevik.android.common.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevik.android.common.R;

public class InstructionFragment extends Fragment {

    /**
     * Set only when the host activity implements IInstructionActivity; otherwise it stays null.
     */
    private IInstructionActivity mListener;

    private String mSubtitle;
    /**
     * Padding in dp, ordered top, left, bottom, right, and converted to pixels in updateView.
     */
    private int[] mSubtitlePadding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_instruction, container, false);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateView();
    }

    public void setSubtitle(String value) {
        mSubtitle = value;
        updateView();
    }

    public void setSubtitlePadding(int[] value) {
        mSubtitlePadding = value;
        updateView();
    }

    // private

    private void updateView() {
        // This is null before onCreateView has returned or after the view is destroyed, so a
        // setter called then only stores its value.
        View v = getView();
        if (v != null) {
            ViewGroup container = (ViewGroup) v.findViewById(R.id.container);
            TextView instructionTextView = (TextView) v.findViewById(R.id.instructionTextView);

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            // Converts dp to px: for example, a padding of 16 at density 2.0 gives 32 px, and the
            // int cast drops any fraction.
            float density = dm.density;

            int padding_top = 0;
            int padding_right = 0;
            int padding_bottom = 0;
            int padding_left = 0;

            if (mSubtitle != null && mSubtitle.length() > 0) {
                // An array shorter than four leaves the remaining sides at zero, and entries after
                // the fourth are ignored.
                for (int i = 0; i < mSubtitlePadding.length; i++) {
                    if (i == 0) {
                        padding_top = (int) (mSubtitlePadding[0] * density);

                    } else if (i == 1) {
                        padding_left = (int) (mSubtitlePadding[1] * density);

                    } else if (i == 2) {
                        padding_bottom = (int) (mSubtitlePadding[2] * density);

                    } else if (i == 3) {
                        padding_right = (int) (mSubtitlePadding[3] * density);
                    }
                }
                instructionTextView.setText(mSubtitle);
                instructionTextView.setVisibility(View.VISIBLE);

            } else {
                instructionTextView.setVisibility(View.GONE);
            }
            // setPadding takes left, top, right, bottom, so the array's top, left, bottom, right
            // order is remapped here.
            container.setPadding(padding_left, padding_top, padding_right, padding_bottom);
        }
    }

    // Activity reference

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the interface throws here, and the exception is
            // swallowed, so subtitle and padding keep their earlier values.
            mListener = (IInstructionActivity) activity;
            mSubtitle = mListener.getSubtitle();
            mSubtitlePadding = mListener.getSubtitlePadding();

        } catch (ClassCastException ignore) { }
    }

    // IInstructionActivity

    public interface IInstructionActivity {
        String getSubtitle();
        int[] getSubtitlePadding();
    }
}
