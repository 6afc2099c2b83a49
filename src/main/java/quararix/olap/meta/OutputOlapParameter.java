package quararix.olap.meta;
public class OutputOlapParameter {
}
