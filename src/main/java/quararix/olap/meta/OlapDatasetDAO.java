/*
 * Persists OlapDataset reports and removes their report-scoped children when a dataset is deleted.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractReportDAO;

public class OlapDatasetDAO extends AbstractReportDAO<OlapDataset, String> {
    OlapDatasetDAO(){
        super(OlapMetadataService.getInstance().getDaoModule());
    }

    /**
     * Deletes the custom members and named sets bound to this report id before the dataset itself,
     * so no child rows point at a removed report. A null list from either lookup skips that step.
     */
    @Override
    public void deleteById(String resourceId) {
        List<CustomMember> customMembers = OlapDAOFactory.getCustomMemberDAO().getByReportId(resourceId);
        if (customMembers != null){
            OlapDAOFactory.getCustomMemberDAO().deleteAll(customMembers);
        }

        List<NamedSet> namedSets = OlapDAOFactory.getNamedSetDAO().getByReportId(resourceId);
        if (namedSets != null){
            OlapDAOFactory.getNamedSetDAO().deleteAll(namedSets);
        }

        super.deleteById(resourceId);
    }

    @Override
    public OlapDataset load(String key) {
        OlapDataset obj = super.load(key);

        return obj;
    }

}
