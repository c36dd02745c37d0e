/*
 * The host activity must implement OnDeliveryFinishListener. onAttach casts the activity and keeps
 * it as the listener, onViewCreated fills the mailbox id text from the arguments and wires the
 * finish button, and a tap on that button calls the listener. Attach comes before view creation,
 * so the listener is set before any tap can reach onClick.
 */
package com.pelbevik.android.pro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelbevik.android.common.BaseFragment;
import com.pelbevik.android.pro.R;

/**
 * Shows the mailbox of the finished delivery, given by the "mailboxid" argument, and hands the
 * finish tap to the host activity.
 */
public class DeliveryFinishFragment extends BaseFragment implements View.OnClickListener {

    public interface OnDeliveryFinishListener {
        void onDeliveryFinish();
    }

    private OnDeliveryFinishListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_delivery_finish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView text_mailboxid = (TextView) view.findViewById(R.id.text_mailboxid);
        // The fragment needs an arguments bundle: without one, getArguments() is null and this
        // line throws. Without a "mailboxid" key, the text is left empty.
        text_mailboxid.setText(getArguments().getString("mailboxid"));

        Button button_finish = (Button) view.findViewById(R.id.button_finish);
        button_finish.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnDeliveryFinishListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's description, so a wrong host fails when the fragment
            // attaches rather than at the first tap.
            throw new ClassCastException(activity.toString()
                    + " must implement OnDeliveryFinishListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_finish) {
            mListener.onDeliveryFinish();
        }
    }
}
