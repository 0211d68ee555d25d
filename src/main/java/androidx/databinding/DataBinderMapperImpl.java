package androidx.databinding;

/**
 * Written in place of the data-binding compiler's output: DataBindingUtil instantiates this class
 * to find the bindings of every module. It hands on to the app module's mapper, which collects
 * the liteerp and base-adapters mappers as its dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.obnoria.erp.DataBinderMapperImpl());
    }
}
