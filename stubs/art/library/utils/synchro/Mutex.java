// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.utils.synchro;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Mutex {

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void lockWrite() {
		lock.writeLock().lock();
	}

	public void releaseWrite() {
		lock.writeLock().unlock();
	}
}
