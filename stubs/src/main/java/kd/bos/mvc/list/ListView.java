// Stand-in for the platform's ListView: the list page of a bill.
package kd.bos.mvc.list;

public class ListView extends AbstractListView {
}
