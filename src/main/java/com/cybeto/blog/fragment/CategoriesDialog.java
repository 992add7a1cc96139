/*
 * Full-screen dialog that lists categories from the content provider, sorted by name, and lets the
 * user flip each category's active flag or set all of them at once. A synchronous query fills the
 * list at first, then a CursorLoader replaces that cursor. The cursor field always tracks the
 * cursor the adapter is showing, so tapped positions map to the displayed rows. A single tap
 * updates one row through the provider, while the check box updates every row through
 * DatabaseHandler. On dismissal the listener learns whether anything changed.
 */
package com.cybeto.blog.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.cybeto.blog.R;
import com.cybeto.blog.adapter.CategoriesAdapter;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.helper.DividerItemDecoration;
import com.cybeto.blog.helper.RecyclerTouchListener;
import com.cybeto.blog.network.model.Category;

import java.util.ArrayList;

public class CategoriesDialog extends DialogFragment {

    private RecyclerView recyclerView;
    private CategoriesAdapter mAdapter;
    private Button btnDone;
    private CheckBox toggleAll;
    /**
     * Each tap overwrites this with whether that tap's update changed a row, and toggle-all sets
     * it to true; onDismiss reports it.
     */
    private boolean isUpdated = false;
    private OnCategoriesDialogListener onCategoriesDialogListener;
    /**
     * The cursor behind the list; it is replaced by each cursor the loader delivers.
     */
    private Cursor cursor;

    public void setOnCategoriesDialogListener(
            OnCategoriesDialogListener onCategoriesDialogListener) {
        this.onCategoriesDialogListener = onCategoriesDialogListener;
    }

    public static CategoriesDialog newInstance(String discussionId, ArrayList<String> participantIds) {
        CategoriesDialog f = new CategoriesDialog();

        Bundle args = new Bundle();
        args.putString("discussionId", discussionId);
        args.putStringArrayList("previousProfileIndexes", participantIds);

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This root is only a placeholder; DialogFragment later sets the view returned by
        // onCreateView as the dialog's content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // creating the fullscreen dialog
        final Dialog dialog = new Dialog(getActivity());
        // The window feature must be requested before setContentView, because the framework throws
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // A white background and MATCH_PARENT in both dimensions make the dialog fill the screen
        // without the default framed background.
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.dialog_categories, container);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        btnDone = (Button)view.findViewById(R.id.done);
        toggleAll = (CheckBox)view.findViewById(R.id.toggle_categories);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // This layout manager replaces the one set a few lines above.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // A synchronous query so the list has rows right away, before the loader's first result.
        cursor = getActivity().getContentResolver().query(AppContentProvider.URI_CATEGORIES, Category.FIELDS, null, null, "name asc");
        mAdapter = new CategoriesAdapter(getActivity(), cursor, recyclerView);
        mAdapter.disableFooterLoader();

        recyclerView.setAdapter(mAdapter);

        // Loader id 0 runs the same query in the background; its result replaces the adapter's
        // cursor.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getActivity(),AppContentProvider.URI_CATEGORIES, Category.FIELDS, null, null, "name asc");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                mAdapter.swapCursor(c);
                // Kept in step with the adapter so the click handler's moveToPosition reads the
                // same rows that are displayed.
                cursor = c;
                mAdapter.setLoaded();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // On reset the adapter drops its cursor, so it no longer reads a cursor the loader
                // is releasing.
                mAdapter.swapCursor(null);
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The list has no header offset, so the position is used as the row index
                // directly; out-of-range positions make moveToPosition return false and the tap is
                // ignored.
                if(cursor.moveToPosition(position)) {
                    Category category = new Category(cursor);
                    category.setActive(!category.isActive());
                    // The row URI is the categories URI with "/" and the id appended, for example
                    // id 7 gives the categories URI followed by "/7".
                    Uri uri = Uri.parse(AppContentProvider.URI_CATEGORIES + "/" + category.getId());
                    // The update sends the values built from the toggled category; the number of
                    // rows changed decides isUpdated.
                    int count = getContext().getContentResolver().update(uri, category.getContent(true), null, null);
                    isUpdated = count > 0;
                    Cursor c = getActivity().getContentResolver().query(AppContentProvider.URI_CATEGORIES, Category.FIELDS, "_id=?", new String[] {String.valueOf(category.getId())}, "name asc");
                    if (c != null && c.moveToFirst()) {
                        Category newCategory = new Category(c);
                    }
                    // The re-query cursor is closed whether or not it returned a row.
                    if (c != null) {
                        c.close();
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        toggleAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateAllCategories(isChecked);
            }
        });

        MyApplication.getInstance().trackScreenView(MyApplication.getInstance().getApplicationContext().getString(R.string.action_categories));
        return view;
    }

    private void updateAllCategories(boolean status){
        // This writes through DatabaseHandler and not through the provider URI used by single
        // taps.
        DatabaseHandler.getInstance(getContext()).updateAllCategoriesStatus(status);
        isUpdated = true;
    }


    /**
     * Runs for the Done button as well as for any other dismissal, so the listener always hears
     * the outcome if one is set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(onCategoriesDialogListener != null){
            onCategoriesDialogListener.onDismissed(isUpdated);
        }
    }

    public interface OnCategoriesDialogListener{
        void onDismissed(boolean isUpdated);
    }
}
