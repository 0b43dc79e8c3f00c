/*
 * Shows sharing entries as a grid and turns a tap into a state manager action. init must run
 * first, because it builds the adapter and click listener that setAppItems and taps depend on.
 * setAppItems replaces the adapter contents in one pass. destroyView drops the adapter, list and
 * listener, after which setAppItems fails until init runs again.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.LinkedList;

import org.springframework.util.Assert;

public class SharingIconsView extends GridView {

    private LinkedList<SharingAppItem> appItems;
    private ArrayAdapter<SharingAppItem> adapter;

    public SharingIconsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SharingIconsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharingIconsView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor no caller supplies a state manager, so a fresh one is created so
        // that the grid can still be built.
        if (isInEditMode()) {
            init(new UiStateManager());
        }
    }

    public void init(final UiStateManager stateManager) {
        Assert.notNull(stateManager);
        // Resource id 0 is never inflated because getView is overridden and inflates
        // sharing_icons_item itself.
        adapter = new ArrayAdapter<SharingAppItem>(getContext(), 0) {
            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused as they are; the cast assumes the root of
                // sharing_icons_item is a SharingIconsItemView.
                SharingIconsItemView cv = convertView == null ?
                        (SharingIconsItemView) View.inflate(getContext(), R.layout.sharing_icons_item
                                , null) : (SharingIconsItemView) convertView;

                SharingAppItem obj = getItem(position);

                // Binding is skipped only when the cell already holds this exact item object.
                if (cv.appItem != obj) {
                    cv.appItem = obj;

                    if (obj.appIcon != null) {
                        cv.setItemIcon(obj.appIcon);
                    } else {
                        cv.setItemIcon(obj.appIconResId);
                    }
                    cv.setItemText(obj.appTitle);
                }

                return cv;
            }
        };

        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SharingAppItem shareAppItem = adapter.getItem(i);
                // The item itself goes along as actionObject, and the states cast it back for
                // BUTTON_DEFAULT.
                stateManager.fireAction(shareAppItem.appUiAction, shareAppItem);
            }
        });
    }

    public void setAppItems(LinkedList<SharingAppItem> appItems) {
        // Only the reference is kept and getAppItems returns that same list. The adapter holds its
        // own copy, so later edits to this list do not reach the grid until setAppItems runs
        // again.
        this.appItems = appItems;
        // With notification off, the grid redraws once at notifyDataSetChanged instead of after
        // each add; an empty list leaves the grid empty.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (SharingAppItem appItem : appItems) {
            adapter.add(appItem);
        }
        adapter.notifyDataSetChanged();
    }

    public LinkedList<SharingAppItem> getAppItems() {
        return appItems;
    }

    public void destroyView() {
        adapter = null;
        appItems = null;
        setAdapter(null);
        setOnItemClickListener(null);
    }

}
