/*
 * Sends a Volley request and turns the response body into an object of the given class with Gson,
 * then hands it to the success listener. Volley calls parseNetworkResponse first. A success result
 * there reaches deliverResponse, and a ParseError goes to the error listener passed to the base
 * Request. The second constructor also supplies a parameter map, which Volley reads through
 * getParams.
 */
package in.pay1.grahakapp.activity.map;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {
    private Response.Listener<T> listener;
    private Class<T> tClass;
    private Map<String, String> headers;
    private Map<String, String> params;
    private Gson mGson = new Gson();

    public GsonRequest(int method, String url, Class<T> tClass, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.tClass = tClass;
        this.listener = listener;
        mGson = new Gson();
    }

    public GsonRequest(int method, String url, Class<T> tClass, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener){
        super(method, url, errorListener);
        this.tClass = tClass;
        this.params = params;
        this.listener = listener;
        this.headers = null;
        mGson = new Gson();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (this.headers == null) {
            return super.getHeaders();
        }
        else {
            return headers;
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // This is null after the first constructor. For a POST or PUT, Volley encodes this map as
        // the form body.
        return this.params;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {

            // The charset comes from the response's Content-Type header, so a body sent in another
            // encoding still decodes correctly.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(mGson.fromJson(json , tClass),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            // An unknown charset and malformed JSON both become a ParseError, which Volley sends
            // to the error listener instead of the success listener.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
