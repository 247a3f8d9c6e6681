package example.client.app.client;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

/** The application that the manifest names: the runtime as it is. */
public class ClientApplication extends BaseApplication {
}
