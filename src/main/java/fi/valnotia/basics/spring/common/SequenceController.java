/*
 * Exposes Sequence rows over REST at /sequence through the inherited CrudController endpoints,
 * backed by SequenceRepository; it adds nothing else.
 */
package fi.valnotia.basics.spring.common;

import fi.valnotia.basics.spring.common.entity.Sequence;
import fi.valnotia.basics.spring.http.crud.CrudController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sequence")
public class SequenceController extends CrudController<Sequence> {

    @Autowired
    public SequenceController(SequenceRepository repository) {
        super(repository);
    }
}
