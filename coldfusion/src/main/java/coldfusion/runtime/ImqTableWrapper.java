/*
 * Holds the state of a table as plain bean properties (metadata, column names and count, row list,
 * row count, head, tail and a cached flag) so it can be serialized. On deserialization,
 * readResolve swaps this holder for a coldfusion.sql.imq.imqTable instance built from it, loaded
 * through the shared BootstrapClassLoader.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.List;

public class ImqTableWrapper implements Serializable {
	private Object metaData;

	private String[] col_names;

	private int col_count;

	private List rowlist;

	private int row_count;

	private Object head;

	private Object tail;

	private boolean cached = false;

	/**
	 * Java serialization calls this after the fields are read, and the returned object replaces
	 * this wrapper in the deserialized graph; any failure is rethrown unchecked, so
	 * deserialization fails instead of yielding the wrapper.
	 */
	public Object readResolve(){
		Class imqClass = null;
		Object imqInstance=null;
		
		// CLIInvoker publishes its loader through BootstrapClassLoader.setInstance before running
		// a tool.
		BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
		
		try {
			imqClass = Class.forName("coldfusion.sql.imq.imqTable", true,
					bootStrapClassLoader);
			
			// The lookup uses this object's runtime class, so the table class needs a public
			// constructor taking exactly that type.
			Class[] constArgs = {this.getClass()};
			
			Constructor constructor=imqClass.getConstructor(constArgs);

			Object[] args = {this};
			
			imqInstance = constructor.newInstance(args);
			
			return imqInstance;
			
		}catch(Throwable e){
			throw new RuntimeException(e);
		}
	}

	public Object getMetaData() {
		return metaData;
	}

	public void setMetaData(Object metaData) {
		this.metaData = metaData;
	}

	public String[] getCol_names() {
		return col_names;
	}

	public void setCol_names(String[] col_names) {
		this.col_names = col_names;
	}

	public int getCol_count() {
		return col_count;
	}

	public void setCol_count(int col_count) {
		this.col_count = col_count;
	}

	public List getRowVector() {
		return rowlist;
	}

	public void setRowVector(List rowVector) {
		this.rowlist = rowVector;
	}

	public int getRow_count() {
		return row_count;
	}

	public void setRow_count(int row_count) {
		this.row_count = row_count;
	}

	public Object getHead() {
		return head;
	}

	public void setHead(Object head) {
		this.head = head;
	}

	public Object getTail() {
		return tail;
	}

	public void setTail(Object tail) {
		this.tail = tail;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}	
}
