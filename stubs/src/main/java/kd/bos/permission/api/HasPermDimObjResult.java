// Stand-in for the platform's HasPermDimObjResult: the organisations a user may work in.
package kd.bos.permission.api;

public class HasPermDimObjResult {
}
