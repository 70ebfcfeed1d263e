/*
 * Receives a finished task's result along with the request code the task was created with, so one
 * receiver can tell its tasks apart.
 */
package ru.ixtalia.uitools.taskfragment;

public interface TaskFragmentCallback<TResult> {

    void taskFragmentCompleted(int requestCode, TResult result);

}
