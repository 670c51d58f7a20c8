// Stand-in for the platform's DataSet: the rows of a query, read once from first to last.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

	@Override
	default Iterator<Row> iterator() {
		return this;
	}

	boolean isEmpty();

	@Override
	void close();
}
