/*
 * Shows the block list in a plain ListView. onCreateView() builds the adapter and calls
 * refreshData(), which reads the block data from UserManager on the io scheduler and fills the
 * adapter on the main thread. The last result is kept for getBlockData(), and the running load is
 * kept as a Disposable so that a new refresh or onDestroyView() cancels it. The close control asks
 * the hosting activity, which must implement SecuritySettingHost, to remove this fragment.
 */
package fragment;

import ak.im.R;
import ak.im.module.BlockData;
import ak.im.sdk.manager.UserManager;
import app.im.utils.Log;
import contract.SecuritySettingHost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The user's block list, loaded from the server.
 */
public class BlockListFragment extends Fragment {
    private BlockData blockData;
    private ArrayAdapter<String> adapter;
    private TextView emptyText;
    private Disposable loading;

    public BlockListFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.security_block_list_fragment, container, false);
        ListView list = view.findViewById(R.id.block_list);
        emptyText = view.findViewById(R.id.block_list_empty);
        // Starts empty; entries come only from the load in refreshData().
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        view.findViewById(R.id.block_list_close).setOnClickListener(
                v -> ((SecuritySettingHost) getActivity()).closeFragment(this));
        refreshData();
        return view;
    }

    /** The list shown, or null before it has loaded. */
    public BlockData getBlockData() {
        return blockData;
    }

    public void refreshData() {
        // Before onCreateView() there are no views to fill, so an early refresh does nothing.
        if (adapter == null) return;
        // Cancels an earlier load, so an older result cannot overwrite a newer one.
        if (loading != null) loading.dispose();
        loading = Observable.fromCallable(() -> {
            BlockData data = UserManager.getInstance().getBlockData();
            // A null result becomes an empty BlockData. RxJava does not allow a callable to return
            // null, and the list and empty text still need to be reset.
            return data == null ? new BlockData() : data;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(data -> {
            blockData = data;
            adapter.clear();
            adapter.addAll(data.getUsers());
            emptyText.setVisibility(data.getUsers().isEmpty() ? View.VISIBLE : View.GONE);
        }, e -> Log.e("BlockListFragment", "load block list failed", e));
    }

    @Override
    public void onDestroyView() {
        // Disposing the load stops a pending result from touching views that no longer exist.
        if (loading != null) loading.dispose();
        super.onDestroyView();
    }
}
