/*
 * Starts an embedded ActiveMQ broker whose messages are split across KahaDB stores: queue "abc"
 * gets its own store, and a filter with no destination takes the rest. createStore builds each
 * KahaDB adapter, and main puts both into a multi-store adapter before starting the broker on a
 * TCP connector. After 20 seconds main stops the multi-store adapter and blocks forever.
 */
package galtazo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.store.PersistenceAdapter;
import org.apache.activemq.store.kahadb.FilteredKahaDBPersistenceAdapter;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.apache.activemq.store.kahadb.MultiKahaDBPersistenceAdapter;

public final class EmbeddedBroker {

	private EmbeddedBroker() {
	}

	/**
	 * Journal files roll over at 1024 * 1000 = 1,024,000 bytes.
	 */
	static final int maxFileLength = 1024 * 1000;

	public static PersistenceAdapter createStore(boolean delete)
			throws IOException {
		KahaDBPersistenceAdapter kaha = new KahaDBPersistenceAdapter();
		kaha.setJournalMaxFileLength(maxFileLength);
		kaha.setCleanupInterval(5000);
		// With delete true, all stored messages are wiped; main always passes false, so existing
		// data is kept.
		if (delete) {
			kaha.deleteAllMessages();
		}
		return kaha;
	}

	public static void main(String[] args) throws Exception

	{
		MultiKahaDBPersistenceAdapter mkaha = new MultiKahaDBPersistenceAdapter();
		mkaha.setDirectory(new File("./activemq-data/mmm"));
		ArrayList<FilteredKahaDBPersistenceAdapter> adapters = new ArrayList<FilteredKahaDBPersistenceAdapter>();

		// abc
		FilteredKahaDBPersistenceAdapter abc = new FilteredKahaDBPersistenceAdapter();

		PersistenceAdapter abcStore = createStore(false);
		abc.setPersistenceAdapter(abcStore);
		abc.setDestination(new ActiveMQQueue("abc"));
		adapters.add(abc);

		// other: no destination set, so it serves every remaining destination
		FilteredKahaDBPersistenceAdapter defaultOne = new FilteredKahaDBPersistenceAdapter();
		PersistenceAdapter storeDefault = createStore(false);
		defaultOne.setPersistenceAdapter(storeDefault);
		adapters.add(defaultOne);

		mkaha.setFilteredPersistenceAdapters(adapters);

		BrokerService broker = new BrokerService();
		broker.setUseJmx(true);
		broker.addConnector("tcp://localhost:61618");
		broker.setPersistenceAdapter(mkaha);
		broker.start();

		// Only the persistence adapter is stopped here; broker.stop() is never called.
		TimeUnit.SECONDS.sleep(20);
		System.out.println("**** SJ Stop mKaha");
		mkaha.stop();

		// keep the process alive indefinitely
		Object lock = new Object();
		// Nothing ever calls notify on lock, so the main thread never returns.
		synchronized (lock) {
			lock.wait();
		}

	}

}
