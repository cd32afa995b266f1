/*
 * Tests JavaAdapter against classes compiled at run time into a temporary folder, so none of them
 * is on the test class path. Each test compiles its source with the system Java compiler, then
 * drives the adapter through Load, Create, Call and getMessage in the order the host uses. A
 * folder named after the class with ".lib" added sits beside the class file and holds the classes
 * it depends on. The tests check the method listing, class path lookup in that folder and its
 * jars, null for an unknown method, and the cause chain text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaAdapterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Compiles the source into dir, so that no class under test is on the test class path.
	private File compile(File dir, String classPath, String name, String source) throws Exception {
		File src = new File(tmp.newFolder(), name + ".java");
		Files.writeString(src.toPath(), source);
		// The system compiler returns 0 on success, and the class path lets the source refer to
		// classes in a lib folder.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d",
				dir.getPath(), src.getPath()));
		return new File(dir, name + ".class");
	}

	private String calc() throws Exception {
		return compile(tmp.getRoot(), tmp.getRoot().getPath(), "Calc",
				"public class Calc { public int add(int a, int b) { return a + b; } }").getPath();
	}

	@Test
	public void loadListsDeclaredMethods() throws Exception {
		JSONObject json = new JSONObject(new JavaAdapter().Load(calc()));
		assertEquals("Calc", json.getString("name"));
		// Each declared method is listed with its name, the simple name of its return type and its
		// parameter type names.
		assertTrue(new JSONArray("[{name:add,return:int,params:[int,int]}]").similar(json.getJSONArray("commands")));
		File lib = tmp.newFolder("Uses.lib");
		compile(lib, lib.getPath(), "Dep", "public class Dep {}");
		// Load can only list take(Dep) if it finds Dep in the Uses.lib folder next to Uses.class.
		File uses = compile(tmp.getRoot(), lib.getPath(), "Uses", "public class Uses { public void take(Dep dep) {} }");
		json = new JSONObject(new JavaAdapter().Load(uses.getPath()));
		assertTrue(new JSONArray("[{name:take,return:void,params:[Dep]}]").similar(json.getJSONArray("commands")));
	}

	@Test
	public void createPutsLibFolderAndItsJarsOnClassPath() throws Exception {
		File lib = new File(tmp.getRoot(), "Greeter.lib");
		compile(lib, lib.getPath(), "FromDir", "public class FromDir { public static String name() { return \"dir\"; } }");
		File fromJar = compile(lib, lib.getPath(), "FromJar", "public class FromJar { public static String name() { return \"jar\"; } }");
		File cls = compile(tmp.getRoot(), lib.getPath(), "Greeter",
				"public class Greeter { public String greet(String who) { return FromDir.name() + FromJar.name() + who; } }");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "dep.jar")))) {
			jar.putNextEntry(new JarEntry("FromJar.class"));
			jar.write(Files.readAllBytes(fromJar.toPath()));
		}
		// With the loose class file gone, FromJar can only be loaded from dep.jar.
		fromJar.delete();
		JavaAdapter adapter = new JavaAdapter();
		Object obj = adapter.Create(cls.getPath(), "Greeter");
		// The result "dirjar!" shows one class came from the folder and one from the jar inside
		// it.
		assertEquals("dirjar!", adapter.Call(obj, "greet", new Object[] { "!" }));
	}

	@Test
	public void callAfterLoadReusesClassAndUnknownNameGivesNull() throws Exception {
		JavaAdapter adapter = new JavaAdapter();
		String file = calc();
		adapter.Load(file);
		Object obj = adapter.Create(file, "Calc");
		assertEquals(5, adapter.Call(obj, "add", new Object[] { 2, 3 }));
		// A method name the class doesn't declare gives null instead of an exception.
		assertNull(adapter.Call(obj, "subtract", new Object[] { 2, 3 }));
	}

	@Test
	public void getMessageListsEachCause() throws Exception {
		File cls = compile(tmp.getRoot(), tmp.getRoot().getPath(), "Thrower",
				"public class Thrower { public void run() { throw new RuntimeException(\"outer\", new Error(\"inner\")); } }");
		JavaAdapter adapter = new JavaAdapter();
		Object obj = adapter.Create(cls.getPath(), "Thrower");
		// The exception thrown by run reaches the caller wrapped in InvocationTargetException, and
		// null serves as the argument array for a method with no parameters.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> adapter.Call(obj, "run", null));
		// The wrapper has no message, so only its class name appears, and then each cause follows
		// on its own "Caused by:" line.
		assertEquals("java.lang.reflect.InvocationTargetException\nCaused by: java.lang.RuntimeException: outer"
				+ "\nCaused by: java.lang.Error: inner", adapter.getMessage(e));
		assertEquals("plain", adapter.getMessage("plain"));
	}
}
