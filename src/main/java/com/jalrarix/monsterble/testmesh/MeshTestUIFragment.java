/*
 * Shows a vertical list of five identical image rows in a RecyclerView. ModelAdapter always
 * reports five items and inflates each row from one layout. ModelViewHolder sets the same drawable
 * when it is created, so binding only touches position 3, whose hovered state is cleared. The
 * activity captured in onCreate serves as context for the inflater and the layout manager.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrarix.monsterble.R;

import me.yokeyword.fragmentation.SupportFragment;

public class MeshTestUIFragment extends SupportFragment {

    private RecyclerView recyclerView;
    private ModelAdapter modelAdapter;
    private Context context;

    public static class ModelViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        public ModelViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imgModel);
            // The image is set once per holder, so a recycled holder keeps it without a rebind.
            imageView.setImageResource(R.drawable.monster_ic_rr4);

        }
    }


    public class ModelAdapter extends RecyclerView.Adapter<ModelViewHolder> {

        private LayoutInflater inflater;

        public ModelAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // A fixed count, not backed by any data list.
            return 5;
        }

        @Override
        public void onBindViewHolder(ModelViewHolder holder, int position) {

            // Only position 3 changes state on bind; other positions keep whatever hovered state
            // their recycled view had.
            if(position == 3) {
                holder.imageView.setHovered(false);
            }
        }

        @Override
        public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.fragment_tb_ezplay_listview_item, parent, false);
            return new ModelViewHolder(view);
        }

    }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v =  inflater.inflate(R.layout.meshtest_fragment_ui,container,false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        // getContext here returns the activity set in onCreate.
        modelAdapter = new ModelAdapter(getContext());

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(modelAdapter);
        recyclerView.setHasFixedSize(true);

        return v;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = _mActivity;
    }

    @Override
    public void onSupportInvisible()  {
        super.onSupportInvisible();
    }

    @Override
    public Context getContext() {
        return context;
    }
}
