/*
 * Drives a two-state delete toolbar: an inactive container with one button that enters deletion
 * mode, and an active container with delete, select-all and done buttons. Each button press
 * becomes a Listener call, and the Listener in turn reports whether the view holds items. The
 * visibility of the two containers is the only mode state. close reads it to decide whether onDone
 * must fire, so a second close does not fire it again.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.Button;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

class DeleteItemsToolbar {

    /**
     * Callbacks the owning screen implements; viewContainsItems is queried on each update to
     * enable the entry button.
     */
    interface Listener {

        void onDeleteButton();

        void onSelectButton();

        void onDone();

        void onItemDeletionModeActivated();

        boolean viewContainsItems();

    }

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final View mDeleteItemsToolbar;
    private final View mInactiveContainer;
    private final View mActiveContainer;
    private final Listener mListener;
    private final Button mDeleteButton;
    private final Button mSelectButton;
    private final Button mActivateDeleteItemsButton;

    DeleteItemsToolbar(View deleteItemsToolbar, View inactiveContainer, View activeContainer,
                       String deleteItemsText, final Listener listener) {
        mDeleteItemsToolbar = deleteItemsToolbar;
        mInactiveContainer = inactiveContainer;
        mActiveContainer = activeContainer;
        mListener = listener;

        // Each required button is looked up in its container. The constructor throws
        // IllegalStateException at once if a layout lacks one, instead of failing later on a
        // click.
        mActivateDeleteItemsButton = (Button) mInactiveContainer.findViewById(R.id.m_toolbar_delete_items_button);
        if (mActivateDeleteItemsButton == null) {
            throw new IllegalStateException("deleteItemsButton cannot be null");
        }

        mDeleteButton = (Button) mActiveContainer.findViewById(R.id.m_toolbar_delete_items_delete_button);
        if (mDeleteButton == null) {
            throw new IllegalStateException("mDeleteButton cannot be null");
        }

        mSelectButton = (Button) mActiveContainer.findViewById(R.id.m_toolbar_delete_items_select_all_button);
        if (mSelectButton == null) {
            throw new IllegalStateException("mSelectButton cannot be null");
        }

        Button doneButton = (Button) mActiveContainer.findViewById(R.id.m_toolbar_delete_items_done_button);
        if (doneButton == null) {
            throw new IllegalStateException("doneButton cannot be null");
        }

        mActivateDeleteItemsButton.setText(deleteItemsText);
        mDeleteButton.setText(mLocaleContext.getString(R.string.ui_delete));
        mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        doneButton.setText(mLocaleContext.getString(R.string.ui_done));

        mActivateDeleteItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the toolbar to nothing selected before showing it, so the delete button
                // starts disabled and the select button reads select all.
                DeleteItemsToolbar.this.update(false);
                mInactiveContainer.setVisibility(View.GONE);
                mActiveContainer.setVisibility(View.VISIBLE);
                // Called after the containers switch; the listener clears its selection here.
                mListener.onItemDeletionModeActivated();
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDeleteButton();
                // Deletion ends the mode: close switches back and, because the active container
                // was showing, calls onDone.
                DeleteItemsToolbar.this.close();
            }
        });

        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onSelectButton();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    public void setSelectAllEnabled(boolean enabled) {
        if (enabled) {
            mSelectButton.setVisibility(View.VISIBLE);
        } else {
            mSelectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the toolbar view's current height, which is 0 until it has been laid out.
     */
    int getHeight() {
        return mDeleteItemsToolbar.getHeight();
    }

    void close() {
        // Anything other than GONE counts as edit mode, so an INVISIBLE container would still
        // trigger onDone.
        boolean wasInEditMode = mActiveContainer.getVisibility() != View.GONE;

        mInactiveContainer.setVisibility(View.VISIBLE);
        mActiveContainer.setVisibility(View.GONE);

        if (wasInEditMode) {
            mListener.onDone();
        }
    }

    /**
     * Delete is enabled only when something is selected. The select button label switches between
     * select none and select all to match what a press will do.
     */
    void update(boolean somethingSelected) {
        mDeleteButton.setEnabled(somethingSelected);
        boolean hasItems = mListener.viewContainsItems();
        mActivateDeleteItemsButton.setEnabled(hasItems);

        if (somethingSelected) {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_none));
        } else {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        }
    }

    void setVisible(boolean visible) {
        if (visible) {
            mDeleteItemsToolbar.setVisibility(View.VISIBLE);
        } else {
            // Hiding the toolbar also leaves deletion mode, so no selection survives it.
            mDeleteItemsToolbar.setVisibility(View.GONE);
            close();
        }
    }

}
