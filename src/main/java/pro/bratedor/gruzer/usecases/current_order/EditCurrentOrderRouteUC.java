package pro.bratedor.gruzer.usecases.current_order;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pro.bratedor.gruzer.entities.AdvancedService;
import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.CurrentOrder;
import pro.bratedor.gruzer.entities.CurrentOrderEditableStop;
import pro.bratedor.gruzer.entities.LocationTrack;
import pro.bratedor.gruzer.entities.OrderStatus;
import pro.bratedor.gruzer.network.currentorder.CurrentOrderAPI;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.route.RouteAPI;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.storage.current_order.EditCurrentOrderRouteStorage;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.location.LocationStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.R;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

import ru.ixtalia.tools.money.Money;

public class EditCurrentOrderRouteUC {

    private Context appContext;

    private AuthStorage authStorage;
    private CurrentOrderStorage currentOrderStorage;
    private EditCurrentOrderRouteStorage editCurrentOrderRouteStorage;
    private LocationStorage locationStorage;
    private RouteAPI routeAPI;
    private CurrentOrderAPI currentOrderAPI;

    public EditCurrentOrderRouteUC(Context appContext, AuthStorage authStorage, CurrentOrderStorage currentOrderStorage, EditCurrentOrderRouteStorage editCurrentOrderRouteStorage, LocationStorage locationStorage, RouteAPI routeAPI, CurrentOrderAPI currentOrderAPI) {
        this.appContext = appContext;
        this.authStorage = authStorage;
        this.currentOrderStorage = currentOrderStorage;
        this.editCurrentOrderRouteStorage = editCurrentOrderRouteStorage;
        this.locationStorage = locationStorage;
        this.routeAPI = routeAPI;
        this.currentOrderAPI = currentOrderAPI;
    }

    /**
     * Prepare for editing current order route. Take current order route from currentOrderStorage, mark stops before the next stop as uneditable,
     * put into editCurrentOrderRouteStorage.
     * @throws UCException current order has non-flushed status changes
     * @throws UCException current order not present in storage
     * @throws UCException current order status != 4, 5, 6, 7 (route is editable only in 4, 5, 6 or 7 statuses)
     */
    public void prepareForEdit() throws UCException {
        // Pending status changes are checked first, before the order is even read, so an unsynced
        // status cannot be edited against.
        if(currentOrderStorage.getOldestStatusChange() != null) throw new UCException("Cannot edit route - having non-flushed status changes");

        CurrentOrder currentOrder = currentOrderStorage.getCurrentOrder();
        if(currentOrder == null) throw new UCException("Cannot edit route - no current order");
        int status = currentOrder.getStatus();
        if(status != OrderStatus.INPROGRESS && status != OrderStatus.PENDING && status != OrderStatus.LOADING && status != OrderStatus.ONROUTE){
            throw new UCException("Cannot edit route - invalid status");
        }

        SparseArray<CurrentOrder.Stop> stops = currentOrder.getRouteStops();
        SparseArray<CurrentOrderEditableStop> editableStops = new SparseArray<>(stops.size());
        // Stops with a priority below the next stop are already passed and stay locked.
        int nextStopPriority = currentOrder.getNextStopPriority();
        for(int i=0;i<stops.size();i++){
            int priority = stops.keyAt(i);
            CurrentOrder.Stop stop = stops.valueAt(i);
            boolean isEditable;
            if(priority < nextStopPriority) isEditable = false;
            else if(priority == nextStopPriority && (status == OrderStatus.LOADING || status == OrderStatus.PENDING)){
                isEditable = false;
            } else isEditable = true;
            editableStops.put(priority, new CurrentOrderEditableStop(stop.getName(), stop.getLat(), stop.getLng(), isEditable));
        }

        // Replaces any earlier editing session completely, so calling this again discards unsaved
        // edits.
        editCurrentOrderRouteStorage.clearAndPutAllStops(editableStops);
    }

    /**
     * Get editable stops from local storage
     * @return array of stops with ascending priority
     * @see #prepareForEdit()
     */
    public SparseArray<CurrentOrderEditableStop> getEditableStops() {
        return editCurrentOrderRouteStorage.getAllStops();
    }

    /**
     * Get last location track from local storage
     * @return newest LocationTrack from locationStorage
     */
    public LocationTrack getLastLocationTrack() {
        return locationStorage.getNewestLocation();
    }

    /**
     * Add new stop to editCurrentOrderRouteStorage and calculate its priority from maximum existing priority +1
     */
    public void addStop(double latitude, double longitude, String title) {
        // Relies on keys being kept in ascending order, so the last key is the maximum; in an empty
        // store the new stop gets priority 0.
        SparseArray<CurrentOrderEditableStop> currentStops = editCurrentOrderRouteStorage.getAllStops();
        // E.g. priorities 0, 1, 4 give a new stop priority 5; gaps left by removals are never
        // reused.
        int currentMaxPriority = currentStops.size() == 0 ? -1 : currentStops.keyAt(currentStops.size()-1);
        editCurrentOrderRouteStorage.addStop(currentMaxPriority+1, new CurrentOrderEditableStop(title, latitude, longitude, true));
    }

    /**
     * Edit existing stop in editCurrentOrderRouteStorage: remove existing stop and add new.
     */
    public void editStop(int priority, double newLatitude, double newLongitude, String newTitle) {
        editCurrentOrderRouteStorage.removeStop(priority);
        editCurrentOrderRouteStorage.addStop(priority, new CurrentOrderEditableStop(newTitle, newLatitude, newLongitude, true));
    }

    /**
     * Remove existing stop from editCurrentOrderRouteStorage
     */
    public void removeStop(int priority) {
        editCurrentOrderRouteStorage.removeStop(priority);
    }

    /**
     * Check that all requirements for route are passed:
     * Route must have at least 2 stops, no more than 10 stops. Additionally: if current order status == 7 then final (to) stop must be editable
     * @throws UCException error message
     */
    public void checkEditedRouteIsValid() throws UCException {
        // Limits are 2 to 10 stops inclusive; 10 passes, 11 fails.
        SparseArray<CurrentOrderEditableStop> stops = editCurrentOrderRouteStorage.getAllStops();
        if(stops.size() < 2) throw new UCException(appContext.getString(R.string.edit_current_route_error_less_than_2_stops));
        if(stops.size() > 10) throw new UCException(appContext.getString(R.string.edit_current_route_error_more_than_10_stops));
        CurrentOrder currentOrder = currentOrderStorage.getCurrentOrder();
        // Assumes a current order is still stored; null here would throw rather than raise
        // UCException.
        if(currentOrder.getStatus() == OrderStatus.ONROUTE){
            // The last stop by priority is the destination; in status 7 it must be one the driver
            // can still change.
            if(!stops.valueAt(stops.size()-1).isEditable()) throw new UCException(appContext.getString(R.string.edit_current_route_error_onroute_no_following_stops));
        }
    }

    public static class CalculatedRoute {
        private SparseArray<CurrentOrderEditableStop> stops;
        private String routePolyLine;
        private Money totalCost;

        public CalculatedRoute(SparseArray<CurrentOrderEditableStop> stops, String routePolyLine, Money totalCost) {
            this.stops = stops;
            this.routePolyLine = routePolyLine;
            this.totalCost = totalCost;
        }

        public SparseArray<CurrentOrderEditableStop> getStops() {
            return stops;
        }

        public String getRoutePolyLine() {
            return routePolyLine;
        }

        public Money getTotalCost() {
            return totalCost;
        }
    }

    public static class LatLng {
        private double lat;
        private double lng;

        public LatLng(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    /**
     * Ask API for calculated route. Use stored currentOrder (CurrentOrderStorage) BeginDate, AdvancedServices, Loadermen and CargoCategory
     * @return CalculatedRoute
     * @throws UCException internal error while calculating route
     */
    public CalculatedRoute calculateRoute() throws UCException {
        try {
            SparseArray<CurrentOrderEditableStop> stops = editCurrentOrderRouteStorage.getAllStops();
            // The first and last stops by priority become begin and end; only the ones between are
            // intermediates, so two stops give an empty list.
            if(stops.size() < 2) throw new UCException("Too few stops");
            RouteAPI.LatLng begin = new RouteAPI.LatLng(stops.valueAt(0));
            RouteAPI.LatLng end = new RouteAPI.LatLng(stops.valueAt(stops.size()-1));
            List<RouteAPI.LatLng> intermediates = new ArrayList<>(stops.size()-2);
            for(int i=1;i<stops.size()-1;i++){
                CurrentOrderEditableStop stop = stops.valueAt(i);
                intermediates.add(new RouteAPI.LatLng(stop));
            }
            AuthCredentials credentials = authStorage.getCredentials();
            CurrentOrder currentOrder = currentOrderStorage.getCurrentOrder();
            Long organizationId = null;
            // Organization is optional, so its id is sent as null when absent.
            if(currentOrder.getOrganization() != null) organizationId = currentOrder.getOrganization().id;
            List<Integer> services = new ArrayList<>(currentOrder.getAdvancedServices().size());
            for(AdvancedService advancedService : currentOrder.getAdvancedServices()){
                services.add(advancedService.getId());
            }
            RouteAPI.CalculateRouteResult res = routeAPI.calculateRoute(credentials, currentOrder.getCalculationType(), currentOrder.getLeaseTime(), currentOrder.getBeginDate(),
                    begin, end, intermediates, currentOrder.getVehicleType().getTypeId(), services, currentOrder.getCargoCategory().getId(), currentOrder.getCargoSubcategory().getId(),
                    currentOrder.getLoadermenCount(), organizationId);
            return new CalculatedRoute(stops, res.getPolyline(), res.getCost());
        } catch (DeauthorizedException e){
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            // The helper is expected to throw; reaching this line means it returned, which is
            // treated as a programming error.
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }

    /**
     * Request new route on server side.
     * Also mark currentOrderStorage as "isEditing" and clear editCurrentOrderRouteStorage
     * @throws UCException network error or internal error
     */
    public void requestRouteConfirmation() throws UCException {
        try {
            // Uses getEditableStops, not getAllStops, so only editable stops are sent, each with
            // its priority key.
            SparseArray<CurrentOrderEditableStop> stops = editCurrentOrderRouteStorage.getEditableStops();
            List<CurrentOrderAPI.Waypoint> waypoints = new ArrayList<>(stops.size());
            for(int i=0;i<stops.size();i++){
                CurrentOrderEditableStop stop = stops.valueAt(i);
                waypoints.add(new CurrentOrderAPI.Waypoint(stops.keyAt(i), stop));
            }
            AuthCredentials credentials = authStorage.getCredentials();
            currentOrderAPI.requestEditCurrentOrderRoute(credentials, waypoints);
            // Local flags change only after the server call returns; a network failure leaves the
            // edit session intact for retry.
            currentOrderStorage.setIsEditing(true);
            editCurrentOrderRouteStorage.clear();
        } catch (DeauthorizedException e){
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }

    /**
     * Move stop with fromPosition to toPosition. Move all stops between in direction to fromPosition
     * E.g. fromPosition=2, toPosition=6 means stop 2 moves to position 6, stop 3 moves to 2, stop 4 moves to 3, stop 5 moves to 4, stop 6 moves to 5
     * Also change priority of moved stops to new position
     * @param fromPosition old position of stop
     * @param toPosition new position of stop
     */
    public void movePosition(int fromPosition, int toPosition) {
        // Positions are indexes into the sorted array, not priorities; the key set stays
        // unchanged, only stops shift between keys.
        SparseArray<CurrentOrderEditableStop> stops = editCurrentOrderRouteStorage.getAllStops();
        if(fromPosition < toPosition){
            // Adjacent swaps bubble the stop along: from 2 to 6 takes four swaps, 2-3, 3-4, 4-5,
            // 5-6.
            for(int i=fromPosition;i<toPosition;i++){
                swap(stops, i, i+1);
            }
        } else {
            for(int i=fromPosition;i>toPosition;i--){
                swap(stops, i, i-1);
            }
        }
        // Writes back the whole reordered set, replacing what was stored.
        editCurrentOrderRouteStorage.clearAndPutAllStops(stops);
    }

    /**
     * Swap stop priorities between two stops ([index1], [index2])
     */
    private void swap(SparseArray<CurrentOrderEditableStop> stops, int index1, int index2) {
        int priority1 = stops.keyAt(index1);
        int priority2 = stops.keyAt(index2);
        CurrentOrderEditableStop stop1 = stops.get(priority1);
        CurrentOrderEditableStop stop2 = stops.get(priority2);
        // Both keys are removed before reinsertion so the puts do not overwrite each other
        // mid-swap.
        stops.remove(priority1);
        stops.remove(priority2);
        stops.put(priority1, stop2);
        stops.put(priority2, stop1);
    }

    /**
     * Search latlng by Geocoder name result
     * @param query user entered search query
     * @param current current map centered latlng - need it to limit search in bounding rect 1x1 degrees
     * @return first searched latlng
     * @throws UCException Geocoder is not available, Geocoder.getFromLocationName() returns null, or nothing found
     */
    public LatLng searchByAddress(String query, LatLng current) throws UCException {
        try {
            if(!Geocoder.isPresent()) throw new UCException(appContext.getString(R.string.edit_current_route_error_geocoder_unavailable));
            Geocoder geocoder = new Geocoder(appContext);
            // Search box is one degree each way around the map centre, clamped to valid latitude
            // and longitude; near a pole or the antimeridian the box is cut, not wrapped.
            List<Address> addresses = geocoder.getFromLocationName(query, 1, Math.max(-90, current.getLat()-1), Math.max(-180, current.getLng()-1), Math.min(90, current.getLat()+1), Math.min(180, current.getLng()+1));
            // A null result is reported like an absent Geocoder, distinct from an empty,
            // nothing-found result.
            if(addresses == null) throw new UCException(appContext.getString(R.string.edit_current_route_error_geocoder_unavailable));
            else if(addresses.size() == 0) throw new UCException(appContext.getString(R.string.edit_current_route_error_search_by_address_nothing_found));
            else return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (IOException e) {
            // I/O failures such as no network are reported as geocoder unavailable.
            throw new UCException(appContext.getString(R.string.edit_current_route_error_geocoder_unavailable));
        }
    }

    /**
     * Search address by Geocoder latlng result
     * @param latLng selected latlng on map
     * @return first searched address or "" (empty string), if nothing found
     */
    public String searchAddressByLatLng(LatLng latLng) {
        String res;
        try {
            if(!Geocoder.isPresent()) res = "";
            else {
                Geocoder geocoder = new Geocoder(appContext);
                List<Address> addresses = geocoder.getFromLocation(latLng.getLat(), latLng.getLng(), 1);
                if(addresses == null) res = "";
                else if(addresses.size() == 0) res = "";
                else {
                    res = addresses.get(0).getAddressLine(0);
                    if(res == null) res = "";
                }
            }
        } catch (IOException e) {
            res = "";
        }
        return res;
    }

    /**
     * Search addresses for given query string
     * @param query user entered search query
     * @param current current map centered latlng - need it to limit search in bounding rect 1x1 degrees
     * @return 5 or less suggested addresses, List.size() is 0 if no results or Geocoder is not available
     */
    public List<String> searchAddressesForAutocomplete(String query, LatLng current) {
        List<String> res;
        try {
            if(!Geocoder.isPresent()) res = new ArrayList<>();
            else {
                Geocoder geocoder = new Geocoder(appContext);
                // Up to five results within the same clamped box used by searchByAddress.
                List<Address> addresses = geocoder.getFromLocationName(query, 5, Math.max(-90, current.getLat()-1), Math.max(-180, current.getLng()-1), Math.min(90, current.getLat()+1), Math.min(180, current.getLng()+1));
                if(addresses == null) res = new ArrayList<>();
                else {
                    res = new ArrayList<>(addresses.size());
                    for(Address address : addresses){
                        String line = address.getAddressLine(0);
                        // A missing address line is kept as an empty string so the list still has
                        // one entry per result.
                        if(line == null) res.add("");
                        else res.add(line);
                    }
                }
            }
        } catch (IOException e) {
            res = new ArrayList<>();
        }
        return res;
    }
}
