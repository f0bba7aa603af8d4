/*
 * Passes each OkHttp request through unchanged and logs only the response status code, which
 * appears solely when Logger's level is DEBUG.
 */
package app.chat.network;

import androidx.annotation.NonNull;

import java.io.IOException;

import device.Logger;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Intercepts HTTP calls and logs the response code.
 */
public final class LoggingInterceptor implements Interceptor {

  @NonNull
  @Override
  public Response intercept(@NonNull final Chain chain) throws IOException {
    final Response response = chain.proceed(chain.request());
    Logger.debug("API Response: " + response.code());
    return response;
  }
}
