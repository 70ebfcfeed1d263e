/*
 * Builds the app's whole object graph once from the application Context and hands out the use
 * cases. The constructor works in layers. First come the local storages and network API clients.
 * Then three logic objects built from those. Then the use cases, each given the storages, APIs and
 * logic objects it needs. Lower layers stay local variables, so other code reaches them only
 * through a use case. Instances are passed by reference, so several use cases share the same
 * storage and logic objects. Each getter returns the single instance made in the constructor.
 */
package pro.bratedor.gruzer.app;

import android.content.Context;

import pro.bratedor.gruzer.logic.current_order.CurrentOrderLogic;
import pro.bratedor.gruzer.logic.location.LocationLogic;
import pro.bratedor.gruzer.logic.order_history.OrderHistoryLogic;
import pro.bratedor.gruzer.network.authorization.AuthorizationAPI;
import pro.bratedor.gruzer.network.currentorder.CurrentOrderAPI;
import pro.bratedor.gruzer.network.feedback.FeedbackAPI;
import pro.bratedor.gruzer.network.gcm.GcmAPI;
import pro.bratedor.gruzer.network.location.LocationAPI;
import pro.bratedor.gruzer.network.orders.OrderDetailsAPI;
import pro.bratedor.gruzer.network.orders.OrderStatusAPI;
import pro.bratedor.gruzer.network.orders.OrdersListAPI;
import pro.bratedor.gruzer.network.profile.DriverProfileAPI;
import pro.bratedor.gruzer.network.rating.RatingAPI;
import pro.bratedor.gruzer.network.route.RouteAPI;
import pro.bratedor.gruzer.network.rules.RulesAPI;
import pro.bratedor.gruzer.network.statistics.StatisticsAPI;
import pro.bratedor.gruzer.network.workshift.WorkshiftAPI;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.storage.current_order.EditCurrentOrderRouteStorage;
import pro.bratedor.gruzer.storage.location.LocationStorage;
import pro.bratedor.gruzer.storage.misc.MiscStorage;
import pro.bratedor.gruzer.storage.profile.DriverProfileStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.storage.workshift.WorkshiftStorage;
import pro.bratedor.gruzer.usecases.current_order.CurrentOrderUC;
import pro.bratedor.gruzer.usecases.current_order.EditCurrentOrderRouteUC;
import pro.bratedor.gruzer.usecases.feedback.FeedbackUC;
import pro.bratedor.gruzer.usecases.flush_order_status_history.FlushOrderStatusHistoryServiceUC;
import pro.bratedor.gruzer.usecases.gcm.GcmUC;
import pro.bratedor.gruzer.usecases.launcher.LauncherUC;
import pro.bratedor.gruzer.usecases.login.LoginUC;
import pro.bratedor.gruzer.usecases.migration.MigrationUC;
import pro.bratedor.gruzer.usecases.order_details.OrderDetailsUC;
import pro.bratedor.gruzer.usecases.orders_history.OrdersHistoryUC;
import pro.bratedor.gruzer.usecases.orders_list.OrdersListUC;
import pro.bratedor.gruzer.usecases.postlogin_launcher.PostLoginLauncherUC;
import pro.bratedor.gruzer.usecases.profile.ProfileUC;
import pro.bratedor.gruzer.usecases.rating.RatingUC;
import pro.bratedor.gruzer.usecases.rules.RulesUC;
import pro.bratedor.gruzer.usecases.statistics.StatisticsUC;
import pro.bratedor.gruzer.usecases.workshift_service.SilentWorkshiftCloseServiceUC;
import pro.bratedor.gruzer.usecases.workshift_service.WorkshiftServiceUC;

/**
 * Created once per process by the application class; building a second one would create a separate
 * set of storages and logic objects that is not shared with the first.
 */
public class Container {

    /**
     * Every field is assigned only in the constructor and read only by its getter, so after
     * construction none of them is null and none changes.
     */
    private LoginUC loginUC;
    private OrdersListUC ordersListUC;
    private OrderDetailsUC orderDetailsUC;
    private LauncherUC launcherUC;
    private ProfileUC profileUC;
    private PostLoginLauncherUC postLoginLauncherUC;
    private WorkshiftServiceUC workshiftServiceUC;
    private SilentWorkshiftCloseServiceUC silentWorkshiftCloseServiceUC;
    private CurrentOrderUC currentOrderUC;
    private FlushOrderStatusHistoryServiceUC flushOrderStatusHistoryServiceUC;
    private OrdersHistoryUC ordersHistoryUC;
    private EditCurrentOrderRouteUC editCurrentOrderRouteUC;
    private GcmUC gcmUC;
    private RatingUC ratingUC;
    private FeedbackUC feedbackUC;
    private StatisticsUC statisticsUC;
    private RulesUC rulesUC;
    private MigrationUC migrationUC;


    /**
     * The order of the sections matters: each constructor call below takes objects made earlier,
     * so logic must follow storage and network, and use cases must follow logic.
     */
    public Container(Context appContext) {


//Storage
        AuthStorage authStorage = new AuthStorage(appContext);
        // Every storage takes the application Context. authStorage, made just above, is given
        // directly to fourteen of the eighteen use cases and to two logic objects.
        MiscStorage miscStorage = new MiscStorage(appContext);
        WorkshiftStorage workshiftStorage = new WorkshiftStorage(appContext);
        LocationStorage locationStorage = new LocationStorage(appContext);
        CurrentOrderStorage currentOrderStorage = new CurrentOrderStorage(appContext);
        DriverProfileStorage driverProfileStorage = new DriverProfileStorage(appContext);
        EditCurrentOrderRouteStorage editCurrentOrderRouteStorage = new EditCurrentOrderRouteStorage(appContext);

//Network
        AuthorizationAPI authorizationAPI = new AuthorizationAPI(appContext);
        // All API clients except RulesAPI are built from the application Context. Each is a single
        // instance, shared wherever it is passed below; for example, currentOrderAPI goes to two
        // logic objects and four use cases.
        OrdersListAPI ordersListAPI = new OrdersListAPI(appContext);
        OrderDetailsAPI orderDetailsAPI = new OrderDetailsAPI(appContext);
        OrderStatusAPI orderStatusAPI = new OrderStatusAPI(appContext);
        WorkshiftAPI workshiftAPI = new WorkshiftAPI(appContext);
        LocationAPI locationAPI = new LocationAPI(appContext);
        CurrentOrderAPI currentOrderAPI = new CurrentOrderAPI(appContext);
        DriverProfileAPI driverProfileAPI = new DriverProfileAPI(appContext);
        RouteAPI routeAPI = new RouteAPI(appContext);
        GcmAPI gcmAPI = new GcmAPI(appContext);
        RatingAPI ratingAPI = new RatingAPI(appContext);
        FeedbackAPI feedbackAPI = new FeedbackAPI(appContext);
        StatisticsAPI statisticsAPI = new StatisticsAPI(appContext);
        // The only API client constructed without any argument.
        RulesAPI rulesAPI = new RulesAPI();

//Special logic
        LocationLogic locationLogic = new LocationLogic(authStorage, locationStorage, locationAPI);
        // Shared by workshiftServiceUC, currentOrderUC and flushOrderStatusHistoryServiceUC.
        OrderHistoryLogic orderHistoryLogic = new OrderHistoryLogic(authStorage, currentOrderStorage, currentOrderAPI);
        // Built without authStorage, unlike the other two logic objects. It is shared by
        // orderDetailsUC and postLoginLauncherUC.
        CurrentOrderLogic currentOrderLogic = new CurrentOrderLogic(currentOrderStorage, currentOrderAPI);

//UC
        loginUC = new LoginUC(appContext, authStorage, workshiftStorage, driverProfileStorage, authorizationAPI);
        // ordersListUC and ordersHistoryUC below receive the same ordersListAPI instance.
        ordersListUC = new OrdersListUC(appContext, authStorage, miscStorage, currentOrderStorage, ordersListAPI);
        // The widest constructor here: it takes five storages, three API clients and
        // currentOrderLogic. Adding a dependency means changing both this call and the class it
        // builds.
        orderDetailsUC = new OrderDetailsUC(appContext, authStorage, miscStorage, currentOrderStorage, workshiftStorage, locationStorage, orderDetailsAPI, orderStatusAPI, currentOrderAPI, currentOrderLogic);
        // Takes no dependencies at all.
        launcherUC = new LauncherUC();
        profileUC = new ProfileUC(appContext, authStorage, workshiftStorage, locationStorage, currentOrderStorage, driverProfileStorage, workshiftAPI, locationLogic);
        // Receives the same currentOrderLogic as orderDetailsUC, so both work with one shared
        // object.
        postLoginLauncherUC = new PostLoginLauncherUC(appContext, workshiftStorage, authStorage, currentOrderStorage, driverProfileStorage, workshiftAPI, currentOrderAPI, driverProfileAPI, currentOrderLogic);
        // Combines both locationLogic and orderHistoryLogic with its own workshiftAPI.
        workshiftServiceUC = new WorkshiftServiceUC(appContext, locationStorage, locationLogic, orderHistoryLogic, authStorage, workshiftAPI);
        // Gets no Context and no API client directly; any network access it makes can only go
        // through locationLogic.
        silentWorkshiftCloseServiceUC = new SilentWorkshiftCloseServiceUC(workshiftStorage, locationStorage, locationLogic);
        currentOrderUC = new CurrentOrderUC(appContext, authStorage, currentOrderStorage, locationStorage, orderHistoryLogic, locationLogic, currentOrderAPI, orderDetailsAPI);
        flushOrderStatusHistoryServiceUC = new FlushOrderStatusHistoryServiceUC(appContext, orderHistoryLogic, authStorage);
        ordersHistoryUC = new OrdersHistoryUC(appContext, authStorage, ordersListAPI);
        // The only consumer of editCurrentOrderRouteStorage and routeAPI, so those two objects are
        // not shared with any other use case.
        editCurrentOrderRouteUC = new EditCurrentOrderRouteUC(appContext, authStorage, currentOrderStorage, editCurrentOrderRouteStorage, locationStorage, routeAPI, currentOrderAPI);
        gcmUC = new GcmUC(appContext, authStorage, miscStorage, gcmAPI);
        ratingUC = new RatingUC(appContext, authStorage, ratingAPI);
        feedbackUC = new FeedbackUC(appContext, authStorage, feedbackAPI);
        statisticsUC = new StatisticsUC(appContext, authStorage, statisticsAPI);
        // Depends only on the argument-free RulesAPI.
        rulesUC = new RulesUC(rulesAPI);
        // Needs only the Context.
        migrationUC = new MigrationUC(appContext);
    }


    /**
     * This getter and all those below return the stored instance without creating anything, so
     * repeated calls give the same object.
     */
    public LoginUC getLoginUC() {
        return loginUC;
    }

    public OrdersListUC getOrdersListUC() {
        return ordersListUC;
    }

    public OrderDetailsUC getOrderDetailsUC() {
        return orderDetailsUC;
    }

    public LauncherUC getLauncherUC() {
        return launcherUC;
    }

    public ProfileUC getProfileUC() {
        return profileUC;
    }

    public PostLoginLauncherUC getPostLoginLauncherUC() {
        return postLoginLauncherUC;
    }

    public WorkshiftServiceUC getWorkshiftServiceUC() {
        return workshiftServiceUC;
    }

    public SilentWorkshiftCloseServiceUC getSilentWorkshiftCloseServiceUC() {
        return silentWorkshiftCloseServiceUC;
    }

    public CurrentOrderUC getCurrentOrderUC() {
        return currentOrderUC;
    }

    public FlushOrderStatusHistoryServiceUC getFlushOrderStatusHistoryServiceUC() {
        return flushOrderStatusHistoryServiceUC;
    }

    public OrdersHistoryUC getOrdersHistoryUC() {
        return ordersHistoryUC;
    }

    public EditCurrentOrderRouteUC getEditCurrentOrderRouteUC() {
        return editCurrentOrderRouteUC;
    }

    public GcmUC getGcmUC() {
        return gcmUC;
    }

    public RatingUC getRatingUC() {
        return ratingUC;
    }

    public FeedbackUC getFeedbackUC() {
        return feedbackUC;
    }

    public StatisticsUC getStatisticsUC() {
        return statisticsUC;
    }

    public RulesUC getRulesUC() {
        return rulesUC;
    }

    public MigrationUC getMigrationUC() {
        return migrationUC;
    }
}
