/*
 * Deleting a dimension by id first deletes its hierarchies through the hierarchy DAO and then the
 * dimension itself; delete(Dimension) skips that cleanup and just calls the base class.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class DimensionDAO extends AbstractDAO<Dimension, String> {

    @Override
    public void delete(Dimension object) {
	super.delete(object);
    }

    @Override
    public void deleteById(String id) {
	// Hierarchies are removed before the dimension; a null result skips straight to the dimension
	// delete.
	List<DimensionHierarchy> hierarchies = OlapDAOFactory.getDimensionHierarchyDAO().getHierarchiesByDimension(id);
	if (hierarchies != null)
	    OlapDAOFactory.getDimensionHierarchyDAO().deleteAll(hierarchies);
	super.deleteById(id);
    }

    DimensionDAO() {
	super(OlapMetadataService.getInstance().getDaoModule());
    }
}
