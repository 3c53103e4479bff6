/*
 * Runs the injected accounting transmission job on a background thread at a fixed interval, but
 * only when an accounting URL is configured. The thread is started after injection and is stopped
 * by interrupting it, either at shutdown or when a property reload finds the URL empty.
 */
package de.is2.sign.accounting;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class InSignCentralAccountingTransmitter implements PropertyReloadingWatcher{

	@Autowired @Qualifier("accountingTransmissionJob")
	protected Runnable transmissionRunnable;

	@Value("${accounting.transmission.intervallinseconds}")
	private long transmissionIntervallInSeconds;

	private Thread thread;
	
	@Value("${accounting.url}")
	protected String accountingURL;
	
	
	@PostConstruct
	public void startThread() {
		// With no URL no thread is created, so thread stays null, and the null checks in
		// shutdownThread and propertiesRealoded cover that case.
		if(accountingURL==null || accountingURL.trim().length()==0) return;
		
		thread = new Thread("inSignAccountingTransmitter") {
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						// The interval is in seconds, so 60 sleeps 60000 ms; the job first runs
						// after one full interval, not at startup.
						sleep(transmissionIntervallInSeconds * 1000);
						getTransmissionRunnable().run();
					}
					// Reached when the interrupt arrives while the job is running rather than
					// during sleep, because the loop condition then sees the flag.
					Log.jlog.warn("AccountingTransmissionThread ends." );
				} catch (InterruptedException e) {
					Log.jlog.warn("AccountingTransmissionThread interrupted. No more Accounting data will be transmitted!" , e);
					// thread was interrupted
				}
			}
		};

		thread.start();
	}

	@PreDestroy
	public void shutdownThread() {
		Log.jlog.info("AccountingTransmissionThread shutdown initated.");
		if (thread != null) {
			thread.interrupt();
		}
	}

	
	public void propertiesRealoded() {
		// A reload can only stop the thread; a URL that becomes set later does not start one here.
		if((accountingURL==null || accountingURL.trim().length()==0) && thread!=null) {
			thread.interrupt();
		}
	}

	
	public Runnable getTransmissionRunnable() {
		return transmissionRunnable;
	}

	public void setTransmissionRunnable(Runnable transmissionRunnable) {
		this.transmissionRunnable = transmissionRunnable;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

}
