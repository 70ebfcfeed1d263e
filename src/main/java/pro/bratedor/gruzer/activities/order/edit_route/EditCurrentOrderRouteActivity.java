/*
 * Lets the user edit the current order's route as a list of stops that can be reordered. Launching
 * first runs prepareForEdit on the shared route-editing use case. The use case holds the stops,
 * and after every add, edit, remove or drag the adapter is given the stops again from it. Adding
 * and editing go through EditStopActivity for a result. Done checks that the route is valid, opens
 * ConfirmEditedRouteActivity, and finishes with RESULT_OK once that screen confirms.
 */
package pro.bratedor.gruzer.activities.order.edit_route;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.View;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.CurrentOrderEditableStop;
import pro.bratedor.gruzer.usecases.exception.UCException;

import ru.ixtalia.uitools.alert.AlertHelper;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.recycler_view_divider.SimpleVerticalDividerDecoration;

public class EditCurrentOrderRouteActivity extends ToolBarActivity implements StopsAdapter.Callback {

    /**
     * These request codes match each child screen's result to its branch in onActivityResult.
     */
    private static final int ADD_STOP_REQUEST_CODE = 1001;
    private static final int EDIT_STOP_REQUEST_CODE = 1002;
    private static final int CONFIRM_REQUEST_CODE = 1003;
    private StopsAdapter adapter;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;

    public static void startActivityForResult(Activity src, int requestCode) {
        // The use case is prepared before launch; if that fails, the error is logged and shown and
        // the activity is not started.
        try {
            GApp.cnt().getEditCurrentOrderRouteUC().prepareForEdit();
        } catch (UCException e) {
            ErrorHelper.logAndAlert(src, e);
            return;
        }
        Intent i = new Intent(src, EditCurrentOrderRouteActivity.class);
        src.startActivityForResult(i, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edit_current_order_route_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A 1 dp divider converted to pixels, e.g. 3 px at density 3.0.
        recyclerView.addItemDecoration(new SimpleVerticalDividerDecoration((int) (1 * getResources().getDisplayMetrics().density)));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new StopsAdapter(this, this);
        recyclerView.setAdapter(adapter);

        // Drag support is attached after the adapter exists, because the touch callback is built
        // from it.
        initRecyclerViewDragAndDrop();
        updateStopsList();

        findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonDoneClicked();
            }
        });
    }

    private void updateStopsList() {
        SparseArray<CurrentOrderEditableStop> stops = GApp.cnt().getEditCurrentOrderRouteUC().getEditableStops();
        adapter.setStops(stops);
        // A full refresh, because adding or removing a stop can shift the position of every later
        // row.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_STOP_REQUEST_CODE && resultCode == RESULT_OK) {
            EditStopActivity.StopOptions stopOptions = EditStopActivity.getStopOptionsFromResultIntent(data);
            GApp.cnt().getEditCurrentOrderRouteUC().addStop(stopOptions.getLatitude(), stopOptions.getLongitude(), stopOptions.getTitle());
            updateStopsList();

        }
        if (requestCode == EDIT_STOP_REQUEST_CODE && resultCode == RESULT_OK) {
            EditStopActivity.StopOptions stopOptions = EditStopActivity.getStopOptionsFromResultIntent(data);
            // The priority given to startActivityForResultOnEdit comes back here and tells the use
            // case which stop to replace.
            int priority = EditStopActivity.getPriorityFromResultIntentIfExist(data);
            GApp.cnt().getEditCurrentOrderRouteUC().editStop(priority, stopOptions.getLatitude(), stopOptions.getLongitude(), stopOptions.getTitle());
            updateStopsList();
        }
        if (requestCode == CONFIRM_REQUEST_CODE && resultCode == RESULT_OK) {
            // Если попали сюда, то пройдена валидация и отправлен запрос на изменение маршрута
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; only Yes actually leaves the screen.
        AlertHelper.yesNoAlert(this, R.string.edit_current_order_route_cancel_confirm, new AlertHelper.YesNoDefaultCallback() {
            @Override
            public void yesClicked() {
                // Calls the superclass directly, because calling this activity's onBackPressed
                // would show the dialog again.
                EditCurrentOrderRouteActivity.super.onBackPressed();    // ONLY call super.onBackPressed
            }
        });
    }

    @Override
    public void onAddClicked() {
        EditStopActivity.startActivityForResultOnAdd(this, ADD_STOP_REQUEST_CODE);
    }

    @Override
    public void onClicked(final int priority, final CurrentOrderEditableStop stop) {
        // Menu index 0 means edit and index 1 means remove, following the order of the string
        // array.
        AlertHelper.choiceAlert(this, stop.getName(), R.array.edit_current_order_route_item_menu, new AlertHelper.ChoiceAlertCallback() {
            @Override
            public void itemClicked(int index) {
                if (index == 0) {
                    onEditClicked(priority, stop);
                }
                if (index == 1) {
                    onRemoveClicked(priority, stop);
                }
            }
        });
    }

    @Override
    public void onBeginDrag(StopViewHolder viewHolder) {
        // Starts a drag by hand through the ItemTouchHelper created in
        // initRecyclerViewDragAndDrop.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onStopMoved(int fromPosition, int toPosition) {
        // The use case moves the stop first; the adapter then takes the new stops and animates
        // only the moved row instead of a full refresh.
        GApp.cnt().getEditCurrentOrderRouteUC().movePosition(fromPosition, toPosition);
        SparseArray<CurrentOrderEditableStop> stops = GApp.cnt().getEditCurrentOrderRouteUC().getEditableStops();
        adapter.setStops(stops);
        adapter.notifyItemMoved(fromPosition, toPosition);
    }

    private void onEditClicked(int priority, CurrentOrderEditableStop stop) {
        EditStopActivity.startActivityForResultOnEdit(this, EDIT_STOP_REQUEST_CODE,
                priority,
                new EditStopActivity.StopOptions(stop.getLat(), stop.getLng(), stop.getName()));
    }

    private void onRemoveClicked(final int priority, CurrentOrderEditableStop stop) {
        AlertHelper.yesNoAlert(this, getString(R.string.edit_current_order_route_remove_stop_confirm, stop.getName()), new AlertHelper.YesNoDefaultCallback() {
            @Override
            public void yesClicked() {
                // The stop is removed only after Yes; priority tells the use case which stop to
                // remove.
                GApp.cnt().getEditCurrentOrderRouteUC().removeStop(priority);
                updateStopsList();
            }
        });
    }


    private void buttonDoneClicked() {
        try {
            // If validation fails, the error is shown and the user stays here; the confirmation
            // screen opens only for a valid route.
            GApp.cnt().getEditCurrentOrderRouteUC().checkEditedRouteIsValid();
        } catch (UCException e) {
            ErrorHelper.handleCommonException(this, e);
            return;
        }

        ConfirmEditedRouteActivity.startActivityForResult(this, CONFIRM_REQUEST_CODE);
    }


    private void initRecyclerViewDragAndDrop() {
        // StopsTouchHelperCallback receives both the adapter and this activity as its
        // StopsAdapter.Callback.
        ItemTouchHelper.Callback callback = new StopsTouchHelperCallback(adapter, this);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

}
