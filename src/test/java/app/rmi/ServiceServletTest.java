package app.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.WriterLogger;

/**
 * ServiceServlet reads a call as AuthRemoteObject writes it (service, method, the argument array)
 * and answers with the result or the exception.
 */
public class ServiceServletTest {

	public static class Echo {
		public String echo(Object arg) {
			return "echo " + (arg instanceof UserEntry ? ((UserEntry) arg).username : arg);
		}
	}

	private static Object call(Object arg) throws Exception {
		ServiceServlet servlet = new ServiceServlet() {};
		servlet.logger = new WriterLogger();
		servlet.addService("Echo", new Echo());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(body);
		out.writeUTF("Echo");
		out.writeUTF("echo");
		out.writeObject(new Object[] { arg });
		out.close();
		ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(ServiceServletTest.class.getClassLoader(),
			new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getInputStream") ? new ServletInputStream() {
				public int read() { return in.read(); }
				public boolean isFinished() { return in.available() == 0; }
				public boolean isReady() { return true; }
				public void setReadListener(ReadListener l) {}
			} : null);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(ServiceServletTest.class.getClassLoader(),
			new Class[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getOutputStream") ? new ServletOutputStream() {
				public void write(int b) { answer.write(b); }
				public boolean isReady() { return true; }
				public void setWriteListener(WriteListener l) {}
			} : null);
		servlet.doPost(request, response);
		return new ObjectInputStream(new ByteArrayInputStream(answer.toByteArray())).readObject();
	}

	@Test
	public void readsTheProgramsOwnArgumentsAndRefusesOtherClasses() throws Exception {
		Vector list = new Vector();
		list.add("a");
		list.add(new Date(0));
		assertEquals("echo [a, " + new Date(0) + "]", call(list));
		assertEquals("echo alice", call(new UserEntry("alice", "alice@example.com", 0)));
		assertTrue(call(new File("x")) instanceof InvalidClassException);
	}
}
