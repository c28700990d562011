package galtazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jakarta.jms.Connection;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.apache.activemq.util.ServiceSupport;
import org.junit.Test;

public class EmbeddedBrokerTest {

	@Test
	public void mainServesClientsThenStopsOnlyTheStore() throws Exception {
		// Runs EmbeddedBroker.main on its own thread so the test can act as a client while it
		// serves; checked exceptions are wrapped because the lambda cannot throw them.
		Thread main = new Thread(() -> {
			try {
				EmbeddedBroker.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Daemon, so a main that never returns cannot keep the JVM alive after the test.
		main.setDaemon(true);
		main.start();
		Connection connection = null;
		// Retries until the broker accepts connections: at most 31 attempts, 500 ms apart, and the
		// failure from the last attempt is rethrown.
		for (int i = 0; connection == null; i++) {
			try {
				connection = new ActiveMQConnectionFactory("tcp://localhost:61618").createConnection();
			} catch (Exception notYet) {
				if (i == 30) {
					throw notYet;
				}
				Thread.sleep(500);
			}
		}
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Each queue gets a send and receive round trip; if nothing arrives within 5000 ms,
		// getText on the null result fails the test.
		for (String name : new String[] { "abc", "other" }) {
			Queue queue = session.createQueue(name);
			session.createProducer(queue).send(session.createTextMessage("to " + name));
			assertEquals("to " + name, ((TextMessage) session.createConsumer(queue).receive(5000)).getText());
		}
		connection.close();
		// Only the first queue is expected to get its own store directory here.
		File stores = new File("activemq-data/mmm");
		assertTrue(new File(stores, "queue#3a#2f#2fabc").isDirectory());
		assertFalse(new File(stores, "queue#3a#2f#2fother").exists());

		BrokerService broker = BrokerRegistry.getInstance().findFirst();
		ServiceSupport store = (ServiceSupport) broker.getPersistenceAdapter();
		// Polls for up to 60 × 500 ms = 30 s until the persistence adapter reports stopped, while
		// the broker itself and main must keep running.
		for (int i = 0; i < 60 && !store.isStopped(); i++) {
			Thread.sleep(500);
		}
		assertTrue(store.isStopped());
		assertTrue(broker.isStarted());
		assertTrue(main.isAlive());
	}

	@Test
	public void createStoreWipesMessagesOnlyWhenAsked() throws Exception {
		// Both flag values are tried, and the journal length and cleanup interval must not depend
		// on the flag.
		for (boolean delete : new boolean[] { true, false }) {
			KahaDBPersistenceAdapter kaha = (KahaDBPersistenceAdapter) EmbeddedBroker.createStore(delete);
			assertEquals(delete, kaha.getStore().isDeleteAllMessages());
			assertEquals(1024000, kaha.getJournalMaxFileLength());
			assertEquals(5000, kaha.getCleanupInterval());
		}
	}
}
