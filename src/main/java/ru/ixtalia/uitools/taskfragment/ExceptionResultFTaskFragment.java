/*
 * Turns thrown exceptions into the task result. The work is run, and whatever Exception it throws
 * is returned, or null if it completes.
 */
package ru.ixtalia.uitools.taskfragment;

public abstract class ExceptionResultFTaskFragment<TFragment extends FTaskCallbackFragment & TaskFragmentCallback<Exception>, TParam, TProgress>
        extends FTaskFragment<TFragment, TParam, TProgress, Exception> {

    @Override
    protected Exception doInBackground(FTaskFragment<TFragment, TParam, TProgress, Exception>.ICanPublishProgress iCanPublishProgress, TParam... params) {
        Exception ex = null;
        try {
            doInBackgroundWithException(iCanPublishProgress, params);
        } catch (Exception e) {
            ex = e;
        }
        // A null return means the work finished without throwing. The caught Exception is
        // otherwise returned as is.
        return ex;
    }

    protected abstract void doInBackgroundWithException(FTaskFragment<TFragment, TParam, TProgress, Exception>.ICanPublishProgress iCanPublishProgress, TParam... params) throws Exception;

}
