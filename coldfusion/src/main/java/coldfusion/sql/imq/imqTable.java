/*
 * Copies the table state of an ImqTableWrapper into public final fields once, in the constructor.
 * The class adds no behavior, and each field holds exactly what the matching wrapper getter
 * returned.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.ImqTableWrapper;

import java.util.List;

/**
 * In-memory query table, rebuilt from the ImqTableWrapper it was serialized as.
 */
public class imqTable {
	public final Object metaData;
	public final String[] colNames;
	public final int colCount;
	public final List rows;
	public final int rowCount;
	public final Object head;
	public final Object tail;
	public final boolean cached;

	public imqTable(ImqTableWrapper wrapper) {
		metaData = wrapper.getMetaData();
		colNames = wrapper.getCol_names();
		colCount = wrapper.getCol_count();
		rows = wrapper.getRowVector();
		rowCount = wrapper.getRow_count();
		head = wrapper.getHead();
		tail = wrapper.getTail();
		cached = wrapper.isCached();
	}
}
