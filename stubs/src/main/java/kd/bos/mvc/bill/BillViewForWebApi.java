// Stand-in for the platform's BillViewForWebApi: a bill page that the web API runs without a client.
package kd.bos.mvc.bill;

public class BillViewForWebApi extends BillView {

	@Override
	protected void initiService() {
		super.initiService();
	}
}
