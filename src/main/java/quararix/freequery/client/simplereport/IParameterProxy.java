package quararix.freequery.client.simplereport;

public interface IParameterProxy {
}
