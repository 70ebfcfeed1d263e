/*
 * Activity-hosted counterpart of ExceptionResultFTaskFragment. It runs the subclass's work and
 * returns its Exception as the result, which TaskFragment passes to the activity callback.
 */
package ru.ixtalia.uitools.taskfragment;

import android.support.v4.app.FragmentActivity;

/**
 * TaskFragment с удобным возвратам исключений - если нет исключения - значит ошибки не произошло.
 */
public abstract class ExceptionResultTaskFragment<TActivity extends FragmentActivity & TaskFragmentCallback<Exception>, TParam, TProgress>
        extends TaskFragment<TActivity, TParam, TProgress, Exception> {

    @Override
    protected Exception doInBackground(TaskFragment<TActivity, TParam, TProgress, Exception>.ICanPublishProgress iCanPublishProgress, TParam... params) {
        Exception ex = null;
        try {
            doInBackgroundWithException(iCanPublishProgress, params);
        } catch (Exception e) {
            ex = e;
        }
        // Only Exception subclasses are caught here. An Error escapes to the AsyncTask machinery
        // instead of becoming the result.
        return ex;
    }

    protected abstract void doInBackgroundWithException(TaskFragment<TActivity, TParam, TProgress, Exception>.ICanPublishProgress iCanPublishProgress, TParam... params) throws Exception;

}
