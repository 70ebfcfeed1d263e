/*
 * Retained headless fragment that runs its work on an AsyncTask. Each UI-thread hook is forwarded
 * to the target fragment set by FTaskFragmentFactory. Hooks are passed on only while that target
 * exists and reports isCallable. Otherwise they are skipped, so a result arriving while the target
 * has no view is dropped. On completion the request code read from the arguments in onCreate is
 * passed to taskFragmentCompleted.
 */
package ru.ixtalia.uitools.taskfragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

@SuppressWarnings("unchecked")
public abstract class FTaskFragment<TFragment extends FTaskCallbackFragment & TaskFragmentCallback<TResult>, TParam, TProgress, TResult>
        extends Fragment {

    /**
     * Holds the same text as TaskFragment's key, which FTaskFragmentFactory uses when writing the
     * request code.
     */
    public static String REQUEST_CODE_ARGUMENT_KEY = "REQUEST_CODE_ARGUMENT_KEY";

    private int requestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps it and its running task alive across configuration changes,
        // so the callbacks continue after a rotation.
        setRetainInstance(true);
        // The fragment must have arguments. The factory supplies a Bundle, and creating this
        // fragment without one throws a NullPointerException here.
        requestCode = getArguments().getInt(REQUEST_CODE_ARGUMENT_KEY);
    }

    /**
     * A Handler built without arguments uses the calling thread's Looper. The caller must
     * therefore be on a Looper thread, and execute runs on a later message of that thread.
     */
    public void executeInPost(final TParam... params) {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                execute(params);
            }
        });
    }

    /**
     * Each call starts a new AsyncTask. The task is not stored, so this class exposes no cancel.
     */
    public void execute(TParam... params) {
        DummyTask mTask = new DummyTask();
        mTask.execute(params);
    }

    /**
     * Returns null both when no target fragment is set and when the target has no live view. In
     * either case the calling hook does nothing.
     */
    private TFragment getCallbackFragment() {
        Fragment f = getTargetFragment();
        if (f == null) {
            return null;
        }
        // Unchecked cast. A target of another type fails when a TFragment method is invoked on it.
        TFragment cf = (TFragment) f;
        if (!cf.isCallable()) {
            return null;
        }
        return cf;
    }

    protected void onPreExecute(TFragment fragment) {

    }

    protected void onProgressUpdate(TFragment fragment, TProgress... values) {

    }

    protected void onCancelled(TFragment fragment) {

    }

    /**
     * Default completion delivers the result. Overrides must call super for taskFragmentCompleted
     * to run.
     */
    protected void onPostExecute(TFragment fragment, TResult result) {
        fragment.taskFragmentCompleted(requestCode, result);
    }

    /**
     * Runs on the AsyncTask worker thread, so it must not touch views.
     */
    protected abstract TResult doInBackground(ICanPublishProgress iCanPublishProgress, TParam... params);

    protected int getRequestCode() {
        return requestCode;
    }

    /**
     * Adapter from AsyncTask to this fragment. Every method except doInBackground runs on the main
     * thread and looks up the target afresh at that moment.
     */
    private class DummyTask extends AsyncTask<TParam, TProgress, TResult> {

        @Override
        protected void onPreExecute() {
            TFragment fragment = getCallbackFragment();
            if (fragment != null) {
                FTaskFragment.this.onPreExecute(fragment);
            }
        }

        @Override
        protected TResult doInBackground(TParam... params) {
            // AsyncTask.publishProgress is protected, so it is exposed to subclasses through this
            // wrapper.
            return FTaskFragment.this.doInBackground(new ICanPublishProgress() {
                @Override
                public void publishProgress(TProgress... values) {
                    DummyTask.this.publishProgress(values);
                }
            }, params);
        }

        @Override
        protected void onProgressUpdate(TProgress... values) {
            TFragment fragment = getCallbackFragment();
            if (fragment != null) {
                FTaskFragment.this.onProgressUpdate(fragment, values);
            }
        }

        @Override
        protected void onCancelled() {
            TFragment fragment = getCallbackFragment();
            if (fragment != null) {
                FTaskFragment.this.onCancelled(fragment);
            }
        }

        @Override
        protected void onPostExecute(TResult result) {
            TFragment fragment = getCallbackFragment();
            if (fragment != null) {
                FTaskFragment.this.onPostExecute(fragment, result);
            }
        }

    }

    /**
     * Passed into doInBackground so that subclasses can report progress from the worker thread.
     */
    protected abstract class ICanPublishProgress {
        public abstract void publishProgress(TProgress... values);
    }

}
