/*
 * Lists sharing flows in a ListView below a header and offers a close button. Unlike the other
 * sharing views it initializes itself once inflation finishes. Each row is a SharingAppButton
 * filled from a SharingFlow's icon and label. showShareView replaces the adapter's contents with
 * the given flows and refreshes the list once, and a close press fires CLOSE on the state manager
 * while the view is enabled.
 */
package com.ixtenix.tomformessenger.sharing.gui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.tomformessenger.sharing.SharingFlow;
import com.ixtenix.tomformessenger.sharing.gui.SharingAction;
import com.ixtenix.tomformessenger.sharing.shareto.AbstractShareToFlow;
import com.ixtenix.tomformessengerfree.R;

import java.util.List;

public class SharingSendShareView extends RelativeLayout implements ActivateListener {

    private UiStateManager stateManager;
    /**
     * init also runs from onFinishInflate, so this flag turns any further public calls into
     * no-ops.
     */
    private boolean initialized = false;
    private TextView headerText;
    private ListView listView;
    /**
     * Holds the flows being shown; only showShareView changes its contents.
     */
    private ArrayAdapter<SharingFlow> adapter;
    private ImageView closeButton;

    public SharingSendShareView(Context context) {
        super(context);
    }

    public SharingSendShareView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SharingSendShareView(Context context, AttributeSet attributeSet,
            int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // At this point the state manager may still be null. That is acceptable because it is only
        // read when close is pressed, so setStateManager must run before the first close press.
        init();
    }

    public void init() {
        if (!initialized) {
            initialized = true;

            headerText = (TextView) findViewById(R.id.sharingMenuHeaderText);

            listView = (ListView) findViewById(R.id.sharingMenuSendShareButtonsLayout);
            // Resource id 0 is passed because getView inflates the row layout itself and never
            // relies on the adapter's default view creation.
            adapter = new ArrayAdapter<SharingFlow>(getContext(), 0) {
                @Override
                public final View getView(final int position, View convertView,
                        final ViewGroup parent) {
                    // A recycled row is only rebound; a new row is inflated from
                    // sharing_menu_button, whose root must be a SharingAppButton for the casts
                    // below to work.
                    if (convertView == null) {
                        convertView = View.inflate(getContext(), R.layout.sharing_menu_button,
                                null);
                    }

                    final View view = convertView;
                    // Binds the flow at this position, reading its icon and label each time the
                    // row is bound.
                    SharingFlow sharingFlow = getItem(position);
                    Drawable drawable = sharingFlow.getIcon();
                    String appName = sharingFlow.getLabel();

                    ((SharingAppButton) view).setButtonIcon(drawable);
                    ((SharingAppButton) view).setButtonText(appName);

                    view.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if (!SharingSendShareView.this.isEnabled()) {
                            }
                        }
                    });

                    return view;
                }
            };
            listView.setAdapter(adapter);

            closeButton = (ImageView) findViewById(R.id.sharingMenuButtonClose);
            ButtonOnActionTouchListener closeOnTouchListener = new ButtonOnActionTouchListener() {
                @Override
                public void onRelease(View v, MotionEvent event) {
                    super.onRelease(v, event);
                    // Presses are ignored between onDeactivate and the next onActivate, and
                    // getStateManager must have been set by then or this call fails.
                    if (isEnabled()) {
                        getStateManager().fireAction(SharingAction.CLOSE);
                    }
                }
            };
            closeButton.setOnTouchListener(closeOnTouchListener);
        }
    }

    public void onActivate() {
        this.setEnabled(true);
    }

    public void onDeactivate() {
        this.setEnabled(false);
    }

    /**
     * Sets the header from a string resource, then replaces every row. A null list only empties
     * the adapter; for example, passing null after three flows leaves zero rows.
     */
    public void showShareView(List<AbstractShareToFlow> shareToFlows) {
        headerText.setText(getContext().getString(R.string.sharing_menu_button_share));

        /* Notifications are off while changing the list. */
        adapter.setNotifyOnChange(false);

        // With notifications off, clear and each add do not refresh the ListView. The single
        // notifyDataSetChanged at the end refreshes it once and also turns ArrayAdapter
        // notifications back on.
        adapter.clear();
        if (shareToFlows != null) {
            // Each AbstractShareToFlow is added as a SharingFlow, which is the adapter's element
            // type.
            for (SharingFlow sharingFlow : shareToFlows) {
                adapter.add(sharingFlow);
            }
        }

        /* Notifications back on. */
        adapter.notifyDataSetChanged();
    }

    public UiStateManager getStateManager() {
        return stateManager;
    }

    public void setStateManager(UiStateManager stateManager) {
        this.stateManager = stateManager;
    }
}
