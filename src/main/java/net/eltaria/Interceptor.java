package net.eltaria;

/**
 * Sees each request on its way through the chain and may alter the request or the response.
 */
public interface Interceptor {
    Response intercept(Chain chain);

    public interface Chain {

        Request request();

        Response proceed(Request request);

        Call call();
    }
}
