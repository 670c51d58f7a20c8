// Stand-in for the platform's IMobileView: marks a page shown on a mobile client; none is here.
package kd.bos.form;

public interface IMobileView {
}
