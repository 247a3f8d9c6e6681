/*
 * Binds one registered console name to a log level. The index given by Console picks the level: 0
 * to 4 map to VERBOSE, DEBUG, INFO, WARN and ERROR, and any other value falls to LOG. invoke
 * passes callbackId and data unchanged to Console.writeLog, which does the reading, logging and
 * callback.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONObject;

/**
 * hybdrid.console名前空間
 */
public final class ConsoleCommand implements ApiExecutor.ObjectArgsMethod {

	public final Console console;
	public final int index;
	
	public ConsoleCommand(@NonNull Console console,int index){
		this.index = index;
		this.console = console;
	}
	
	@Override
	public final void invoke(@NonNull String callbackId, @NonNull JSONObject data) {
		switch(index) {
		case 0:
			this.console.writeLog(Console.MethodName.VERBOSE, callbackId, data);
			break;
		case 1:
			this.console.writeLog(Console.MethodName.DEBUG, callbackId, data);
			break;
		case 2:
			this.console.writeLog(Console.MethodName.INFO, callbackId, data);
			break;
		case 3 :
			this.console.writeLog(Console.MethodName.WARN, callbackId, data);
			break;
		case 4:
			this.console.writeLog(Console.MethodName.ERROR, callbackId, data);
			break;
		// Index 5 ends here, and so would any unexpected index, so an out-of-range index still
		// logs instead of failing.
		default:
			this.console.writeLog(Console.MethodName.LOG, callbackId, data);
			break;
		}
		
	}

}
