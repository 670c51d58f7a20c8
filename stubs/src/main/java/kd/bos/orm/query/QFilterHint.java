// Stand-in for the platform's QFilterHint: how a filter is to be run; nothing reads it here.
package kd.bos.orm.query;

public class QFilterHint {
}
