// Stand-in for the host framework's list filtering helpers: an element stays when every filter accepts it.
package rs.sol.soloist.server.uml.concepts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterUtility {
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> IFilter<T> all(final IFilter[] filters) {
		return new IFilter<T>() {
			public boolean accept(T obj) {
				for (IFilter filter : filters)
					if (!filter.accept(obj)) return false;
				return true;
			}
		};
	}

	@SuppressWarnings("rawtypes")
	public static void filterList(List<?> list, IFilter[] filters) {
		IFilter<Object> all = all(filters);
		for (Iterator<?> i = list.iterator(); i.hasNext();)
			if (!all.accept(i.next())) i.remove();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> List<T> copyAndfilterList(List<?> list, IFilter[] filters) {
		List<T> copy = new ArrayList<T>((List<T>) list);
		filterList(copy, filters);
		return copy;
	}
}
