/*
 * Reads a compiled class file from disk, defines it through this loader and exposes its declared
 * methods to a caller, either as a JSON description or through a wrapper that invokes them by
 * name. Before defining the class, AddClassPath adds the jars and directory found beside the file
 * to the parent URL class loader, so classes it refers to can resolve. Create returns an opaque
 * wrapper, which the caller passes back into Call. getMessage flattens an exception chain into
 * text.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavaAdapter extends ClassLoader {

	/**
	 * Methods are keyed by name alone, so for overloads only the last one getDeclaredMethods
	 * returns is kept.
	 */
	private class ObjectWrapper {
		private Object m_obj;
		private Map<String, Method> m_methods = new HashMap<String, Method>();

		ObjectWrapper() {
		}
	};

	// Takes the dependencies where the system class loader is not a URLClassLoader (Java 9 and
	// later); it declares addURL, so AddClassPath may make it accessible.
	private static class ClassPathLoader extends URLClassLoader {
		ClassPathLoader() {
			super(new URL[0], ClassLoader.getSystemClassLoader());
		}

		@Override
		protected void addURL(URL url) {
			super.addURL(url);
		}
	};

	public JavaAdapter() {
		// The choice fixes which class AddClassPath later casts the parent to and reflects addURL
		// from.
		super(ClassLoader.getSystemClassLoader() instanceof URLClassLoader ? ClassLoader.getSystemClassLoader()
				: new ClassPathLoader());
	}

	private void AddClassPath(String strClassFileName) throws Exception {

		// The parent: the system class loader where it is a URLClassLoader, else a ClassPathLoader.
		URLClassLoader urlClassLoader = (URLClassLoader) getParent();

		// Get the method addURL of URLClassLoader
		Class urlClass = urlClassLoader instanceof ClassPathLoader ? ClassPathLoader.class : URLClassLoader.class;
		Method methodAddUrl = urlClass.getDeclaredMethod("addURL", URL.class);
		// Enable protected method
		methodAddUrl.setAccessible(true);

		// The regex swaps the trailing extension, so "/x/Foo.class" becomes "/x/Foo.lib".
		String strClassDependentPath = strClassFileName.replaceAll(".\\w+$", ".lib");

		// Add dependent jars to the parent class loader
		// Only jars directly inside the ".lib" directory are added; a missing directory is
		// ignored here.
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get(strClassDependentPath), "*.jar")) {
			for (Path jarFilePath : dirStream) {
				// Each jar goes to the parent, so the class defined here can resolve types inside
				// it through delegation.
				methodAddUrl.invoke(urlClassLoader, jarFilePath.toUri().toURL());
			}
		} catch (Exception e) {
			// Ignore any exception
		}

		// Add dependent directory to the parent class loader
		methodAddUrl.invoke(urlClassLoader, Paths.get(strClassDependentPath).toUri().toURL());
	}

	public String Load(String strClassFileName) throws Exception {
		// The method signatures may name classes from the dependencies.
		this.AddClassPath(strClassFileName);
		byte[] classBuffer = this.loadClassFromFile(strClassFileName);
		JSONObject jsonObj = new JSONObject();
		JSONArray jCmds = new JSONArray();
		// A null name makes the loader take the class name from the bytes themselves.
		Class<?> cls = defineClass(null, classBuffer, 0, classBuffer.length);
		jsonObj.put("name", cls.getName());
		jsonObj.put("commands", jCmds);

		Method[] methods = cls.getDeclaredMethods();
		for (Method method : methods) {
			JSONObject cmd = new JSONObject();
			jCmds.put(cmd);

			JSONArray params = new JSONArray();

			cmd.put("name", method.getName());
			cmd.put("return", method.getReturnType().getName());
			cmd.put("params", params);

			Class<?>[] paramTypes = method.getParameterTypes();
			for (Class<?> paramType : paramTypes) {
				params.put(paramType.getName());
			}
		}
		return jsonObj.toString();
	}

	public Object Create(String strClassFileName, String strClassName) throws Exception {
		this.AddClassPath(strClassFileName);
		byte[] classBuffer = this.loadClassFromFile(strClassFileName);
		// Reuses a class this loader has already defined rather than defining the same name a
		// second time; the file is still read above.
		Class<?> cls = findLoadedClass(strClassName);
		if (cls == null) {
			cls = defineClass(null, classBuffer, 0, classBuffer.length);
		}

		ObjectWrapper obj = new ObjectWrapper();

		// Needs a no-argument constructor the caller can access; otherwise the reflective call
		// throws.
		obj.m_obj = cls.newInstance();

		Method[] methods = cls.getDeclaredMethods();
		for (Method method : methods) {
			obj.m_methods.put(method.getName(), method);
		}

		return obj;
	}

	public Object Call(Object obj_wrapper, String strMethodName, Object[] params) throws Exception {
		Object obj = ((ObjectWrapper) obj_wrapper).m_obj;
		// An unknown name gives null without any call, which looks the same as a method that
		// returns null or void.
		Method method = ((ObjectWrapper) obj_wrapper).m_methods.get(strMethodName);
		if (method != null) {
			return method.invoke(obj, params);
		}
		return null;
	}

	public String getMessage(Object obj) {
		String strMessage = obj.toString();

		try {
			// A non-Throwable argument makes this cast throw, which the catch swallows, so only
			// its toString is returned; a cause chain A→B gives "A\nCaused by: B".
			Throwable throwedError = ((Throwable) obj).getCause();
			while (throwedError != null) {
				strMessage += "\nCaused by: ";
				strMessage += throwedError.toString();
				throwedError = throwedError.getCause();
			}
		} catch (Exception e) {

		}
		return strMessage;
	}

	private byte[] loadClassFromFile(String fileName) throws Exception {
		File file = new File(fileName);
		InputStream inputStream = new FileInputStream(file);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		int nextValue = 0;
		// Copies one byte at a time until read returns -1 at end of file.
		while ((nextValue = inputStream.read()) != -1) {
			byteStream.write(nextValue);
		}
		byte[] buffer = byteStream.toByteArray();

		inputStream.close();

		return buffer;
	}

	public static void main(String[] args) {

		try {
			// Only builds the adapter, which checks that the constructor's parent selection works;
			// nothing is loaded.
			new JavaAdapter();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

}
