/*
 * Retained fragment that runs its work on an AsyncTask and reports to the host activity. The
 * activity is held from onAttach to onDetach, and each UI-thread hook is forwarded only while it
 * is attached. Unlike FTaskFragment, it keeps the latest task so cancel can reach it, and it logs
 * each execute.
 */
package ru.ixtalia.uitools.taskfragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import ru.ixtalia.tools.log.ALog;

@SuppressWarnings("unchecked")
public abstract class TaskFragment<TActivity extends FragmentActivity & TaskFragmentCallback<TResult>, TParam, TProgress, TResult>
        extends Fragment {

    public static String REQUEST_CODE_ARGUMENT_KEY = "REQUEST_CODE_ARGUMENT_KEY";

    /**
     * Set in onAttach and cleared in onDetach. While it is null, every forwarded hook is skipped.
     */
    private TActivity activity;
    private int requestCode;
    /**
     * Replaced on each execute call. An earlier task keeps running, but cancel only reaches the
     * newest.
     */
    DummyTask mTask = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unchecked cast. A host of another type fails where TActivity methods are called.
        this.activity = (TActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention lets the running task outlive activity recreation. onAttach then supplies the
        // new activity.
        setRetainInstance(true);
        // Throws a NullPointerException if the fragment was created without arguments.
        requestCode = getArguments().getInt(REQUEST_CODE_ARGUMENT_KEY);
    }

    @Override
    public void onDetach() {
        // Clearing the reference avoids calling into a destroyed activity. Results arriving before
        // reattachment are dropped.
        activity = null;
        super.onDetach();
    }

    public void executeInPost(final TParam... params) {
        // Needs a Looper on the calling thread. The posted run calls execute later on that thread.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                execute(params);
            }
        });
    }

    public void execute(TParam... params) {
        ALog.info(getClass().getSimpleName() + " execute");
        mTask = new DummyTask();
        mTask.execute(params);
        ALog.info(getClass().getSimpleName() + " execute completed");
    }

    public void cancel() {
        if (mTask != null) {
            // cancel(true) may interrupt the worker thread. AsyncTask then calls onCancelled
            // instead of onPostExecute.
            mTask.cancel(true);
        }
    }

    protected void onPreExecute(TActivity activity) {

    }

    protected void onProgressUpdate(TActivity activity, TProgress... values) {

    }

    protected void onCancelled(TActivity activity) {

    }

    protected void onPostExecute(TActivity activity, TResult result) {
        // onPostExecute is already guarded, but subclasses calling super with a null activity are
        // also covered here.
        if (activity != null)
            activity.taskFragmentCompleted(requestCode, result);
    }

    protected abstract TResult doInBackground(ICanPublishProgress iCanPublishProgress, TParam... params);

    protected int getRequestCode() {
        return requestCode;
    }

    private class DummyTask extends AsyncTask<TParam, TProgress, TResult> {

        @Override
        protected void onPreExecute() {
            // Each hook reads the field at run time, so it goes to whichever activity is attached
            // at that moment.
            if (activity != null)
                TaskFragment.this.onPreExecute(activity);
        }

        @Override
        protected TResult doInBackground(TParam... params) {
            // The wrapper exposes AsyncTask's protected publishProgress to the subclass's work.
            return TaskFragment.this.doInBackground(new ICanPublishProgress() {
                @Override
                public void publishProgress(TProgress... values) {
                    DummyTask.this.publishProgress(values);
                }
            }, params);
        }

        @Override
        protected void onProgressUpdate(TProgress... values) {
            if (activity != null)
                TaskFragment.this.onProgressUpdate(activity, values);
        }

        @Override
        protected void onCancelled() {
            if (activity != null)
                TaskFragment.this.onCancelled(activity);
        }

        @Override
        protected void onPostExecute(TResult result) {
            if (activity != null)
                TaskFragment.this.onPostExecute(activity, result);
        }

    }

    /**
     * Lets doInBackground implementations report progress without access to the AsyncTask.
     */
    protected abstract class ICanPublishProgress {
        public abstract void publishProgress(TProgress... values);
    }

}
