/*
 * Pairs a task's result with its exception, both set once by the constructor and neither checked
 * for null.
 */
package ru.ixtalia.uitools.taskfragment;

public class TaskFragmentResult<TResult> {

    public TaskFragmentResult(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    private TResult result;

    private Exception error;

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return error;
    }
}
