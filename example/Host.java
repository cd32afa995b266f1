// Example host: does the part of the native program that embeds the JVM and calls JavaAdapter.
// Usage: Host <classFile> <method> [String params...]
import java.util.Arrays;

import org.json.JSONObject;

public class Host {
	public static void main(String[] args) {
		JavaAdapter adapter = new JavaAdapter();
		try {
			String json = adapter.Load(args[0]);
			System.out.println(json);
			// Load must run before Create, because the class name that Create needs comes from the
			// "name" field of Load's JSON.
			Object obj = adapter.Create(args[0], new JSONObject(json).getString("name"));
			// Any arguments after the method name are passed on as String parameters.
			System.out.println(adapter.Call(obj, args[1], Arrays.copyOfRange(args, 2, args.length)));
		} catch (Exception e) {
			System.out.println(adapter.getMessage(e));
		}
	}
}
