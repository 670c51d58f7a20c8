// Stand-in for the platform's IBillView: a page showing one bill.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
