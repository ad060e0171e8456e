/*
 * Exposes ControlValue rows over REST at /controlValue by handing ControlValueRepository to
 * CrudController, whose endpoints it inherits; it adds no behaviour of its own.
 */
package fi.valnotia.basics.spring.common;

import fi.valnotia.basics.spring.common.entity.ControlValue;
import fi.valnotia.basics.spring.http.crud.CrudController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/controlValue")
public class ControlValueController extends CrudController<ControlValue> {

    @Autowired
    public ControlValueController(ControlValueRepository repository) {
        super(repository);
    }
}
