package host;

import javax.inject.Inject;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * The org.apache.http legacy API as the app gets it on a phone, whole: android-all carries 14 of its
 * classes (org.apache.http.conn.ssl.SSLSocketFactory and the socket factory interfaces it implements),
 * older than httpclient 4.5's, and the sandbox takes them from android-all first, so DefaultHttpClient
 * fails on any https URL (IncompatibleClassChangeError). Left to the test class path instead, where
 * httpclient and httpcore stand before android-all (pom.xml), the package comes from one library.
 * Robolectric finds this configurer in META-INF/services in place of its own.
 */
public class ApacheHttpFromHttpClient extends AndroidConfigurer {

  @Inject
  public ApacheHttpFromHttpClient(ShadowProviders shadowProviders) {
    super(shadowProviders);
  }

  @Override
  public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
    super.configure(builder, interceptors);
    builder.doNotAcquirePackage("org.apache.http.");
  }
}
