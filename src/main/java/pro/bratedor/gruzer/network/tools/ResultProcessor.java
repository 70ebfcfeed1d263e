/*
 * Callback contract that turns a parsed response body and its headers into a TResult.
 */
package pro.bratedor.gruzer.network.tools;

import java.util.List;

import org.json.JSONException;

import pro.bratedor.gruzer.network.exception.InvalidResponseException;

public abstract class ResultProcessor<TResult, TSource> {
    public abstract TResult processResult(TSource source, List<PHeader> headers) throws JSONException, InvalidResponseException;
}
