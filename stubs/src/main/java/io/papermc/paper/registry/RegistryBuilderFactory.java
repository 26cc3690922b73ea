// Stand-in for the Paper API type io.papermc.paper.registry.RegistryBuilderFactory: only the members opvp calls.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {
    B empty();
}
