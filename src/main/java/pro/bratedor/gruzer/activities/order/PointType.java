/*
 * Stop position in a route list, choosing PointDrawable's connector and shape.
 */
package pro.bratedor.gruzer.activities.order;

enum PointType {
    First,
    Middle,
    Last,
    Undefined
}
