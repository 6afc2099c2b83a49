/*
 * Interface for objects that take an OlapQueryBO through a single setter.
 */
package quararix.olap.query;

public interface IFunctionOlapQueryBOAware {

    void setOlapQueryBO(OlapQueryBO olapQueryBO);
}
