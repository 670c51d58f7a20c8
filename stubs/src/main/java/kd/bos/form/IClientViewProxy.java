// Stand-in for the platform's IClientViewProxy: the client side of a page; the controls' client states (none is
// kept here).
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {

	Map<String, Object> getControlMetaState(String key);
}
